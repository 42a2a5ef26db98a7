/*
 * Stand-in for the native symlink call behind android.system.Os.symlink (libcore.io.Linux.symlink),
 * which Robolectric turns into a silent no-op: it makes the link in the host's file system. The rest
 * of Robolectric's file calls stay with ShadowLinux.
 */
package com.welveria.cuteloader;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowSymlink extends ShadowLinux
{
	@Implementation
	protected void symlink(String oldPath, String newPath) throws ErrnoException
	{
		try
		{
			Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
		}
		catch (IOException ex)
		{
			// Every failure gives EIO here, unlike the real call, which reports the system's own
			// errno.
			throw new ErrnoException("symlink", OsConstants.EIO);
		}
	}
}
