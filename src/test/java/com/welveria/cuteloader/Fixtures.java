/*
 * Builds the setting that the loader tests need. tar writes archives in memory. installCuteLoader
 * and serve make Robolectric's package manager and content provider report CuteLoader and a stored
 * archive. yes answers a dialog and keeps the main looper running until any progress dialog it
 * opened closes. Call serve before the loader opens the archive, because the provider only looks
 * for the file when it is opened.
 */
package com.welveria.cuteloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ru.iiec.cuteloader.QtProvider;

/** What the tests share: GNU tar archives, CuteLoader's stand-ins, and Yes on a dialog. */
public class Fixtures
{
	/**
	 * A GNU tar of name and value pairs: a value null is a folder, "->target" a symlink, "=>target"
	 * a hard link, anything else a file's text.
	 */
	public static byte[] tar(String... entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarArchiveOutputStream out = new TarArchiveOutputStream(bytes);
		// In commons-compress's default mode, a name longer than the 100-character header field
		// throws. GNU mode writes such names, and long link names, as extra records, which the
		// deep paths in NanoTarTest need.
		out.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		// entries holds name and value pairs, so an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2)
		{
			String value = entries[i + 1];
			boolean link = value != null && (value.startsWith("->") || value.startsWith("=>"));
			TarArchiveEntry entry = new TarArchiveEntry(entries[i], value == null ? TarConstants.LF_DIR
					: !link ? TarConstants.LF_NORMAL : value.charAt(0) == '-' ? TarConstants.LF_SYMLINK : TarConstants.LF_LINK);
			// A link keeps only its target, with the two marker characters cut off:
			// "->libQt5Core.so" gives a symlink to libQt5Core.so with no size. Only plain files
			// get a size and bytes.
			if (link)
				entry.setLinkName(value.substring(2));
			else if (value != null)
				entry.setSize(value.length());
			out.putArchiveEntry(entry);
			if (value != null && !link)
				out.write(value.getBytes());
			out.closeArchiveEntry();
		}
		out.close();
		return bytes.toByteArray();
	}

	/** CuteLoader installed with this versionCode. */
	public static void installCuteLoader(int versionCode)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = QtLoader.PACKAGE_NAME;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** CuteLoader's provider registered, serving this archive under id, or none where it is null. */
	public static void serve(String id, byte[] archive) throws IOException
	{
		Robolectric.setupContentProvider(QtProvider.class, QtLoader.PACKAGE_NAME);
		if (archive == null)
			return;
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cuteloader/" + id);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), archive);
	}

	/** Yes on the newest dialog; where that starts an install, the main looper runs until it ends. */
	public static void yes() throws InterruptedException
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click only posts its work to the main looper, and idling runs that work, so the next
		// dialog, if any, is shown.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The loop sleeps and idles the looper so that work posted from elsewhere still runs,
		// until the progress dialog closes. It stops after 20 seconds so that a stuck install
		// cannot hang the test.
		long end = System.currentTimeMillis() + 20000;
		while (progress instanceof ProgressDialog && progress.isShowing() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
