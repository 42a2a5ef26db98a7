/*
 * Tests NanoTar, QtLoader's inner tar reader, by unpacking built archives into a qt folder under
 * the files dir and reading back what arrived. The cases are names from GNU long records and the
 * ustar prefix, symlinks written as absolute paths, skipped escaping entries and hard links,
 * banned folders and endings, and a cut-short archive.
 */
package com.welveria.cuteloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NanoTarTest
{
	private final String where = RuntimeEnvironment.getApplication().getFilesDir() + "/qt";

	private void unpack(byte[] archive, String... banned) throws IOException
	{
		// Only NanoTar is used, so the loader gets no context, and notifyName is overridden to do
		// nothing with each name.
		QtLoader loader = new QtLoader(null, "5.15.2", 1, QtLoader.QT_ABI_64BIT, false, where);
		loader.new NanoTar(new ByteArrayInputStream(archive)) {
			@Override void notifyName(String name)
			{
			}
		}.unpackTo(where, banned);
	}

	private String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(where, name)));
	}

	private boolean exists(String name)
	{
		return Files.exists(Paths.get(where, name), LinkOption.NOFOLLOW_LINKS);
	}

	private static String repeat(String s, int times)
	{
		return String.join("", Collections.nCopies(times, s));
	}

	/** A ustar archive of one file, its folder in the prefix field, as commons-compress writes none. */
	private static byte[] ustar(String prefix, String name, String text)
	{
		// The archive is one header block, one data block and two zero blocks that end it. The
		// offsets are the ustar fields name 0, size 124, type flag 156, magic 257 and prefix 345.
		// The size is 11 octal digits: "#define QT" has 10 characters, which gives 00000000012.
		byte[] archive = new byte[4 * 512];
		put(archive, 0, name);
		put(archive, 124, String.format("%011o", text.length()));
		archive[156] = '0';
		put(archive, 257, "ustar");
		put(archive, 345, prefix);
		put(archive, 512, text);
		return archive;
	}

	private static void put(byte[] to, int at, String s)
	{
		// This copies s.length() bytes, which matches getBytes only for single-byte text such as
		// the ASCII used here.
		System.arraycopy(s.getBytes(), 0, to, at, s.length());
	}

	@Test
	public void namesComeFromLongRecordsAndTheUstarPrefix() throws IOException
	{
		// 4 + 125 + 13 = 142 characters, and the target is 144 + 6 = 150, so both exceed 100 and
		// need GNU long records.
		String deepName = "lib/" + repeat("deep/", 25) + "libQt5Core.so";
		String deepTarget = repeat("Qt5Core/", 18) + "libQt5";
		unpack(Fixtures.tar(
				"lib/libQt5Core.so", "ELF",
				deepName, "deep",
				"lib/deeplink", "->" + deepTarget,
				"lib/libQt5Core.so.5", "->libQt5Core.so"));
		assertEquals("deep", read(deepName));
		// The link is written with an absolute target: its own folder, where/lib, joined with the
		// stored target.
		assertEquals(Paths.get(where, "lib", deepTarget), Files.readSymbolicLink(Paths.get(where, "lib/deeplink")));
		assertEquals(Paths.get(where, "lib/libQt5Core.so"), Files.readSymbolicLink(Paths.get(where, "lib/libQt5Core.so.5")));

		// The path on disk is the prefix, a slash, then the name, giving include/QtCore/qglobal.h.
		unpack(ustar("include/QtCore", "qglobal.h", "#define QT"));
		assertEquals("#define QT", read("include/QtCore/qglobal.h"));
	}

	@Test
	public void entriesLeadingOutsideAndHardLinksAreSkipped() throws IOException
	{
		unpack(Fixtures.tar(
				"../outside", "escaped",
				"lib/", null,
				"lib/out", "->../../outside",
				"lib/hard", "=>" + repeat("lib/", 30) + "qt_version",
				"qt_version", "Qt_5.15.2_64bit",
				"lib/version", "->../qt_version"));
		// where + "/../outside" is the files dir itself, the place the first entry names.
		assertFalse(new File(where + "/../outside").exists());
		assertFalse(exists("lib/out"));
		assertFalse(exists("lib/hard"));
		// lib/../qt_version resolves inside where, so this link is kept. Its target is stored
		// without folding the ".." step. lib/out resolves to where/../outside and is dropped.
		assertEquals(Paths.get(where, "lib/../qt_version"), Files.readSymbolicLink(Paths.get(where, "lib/version")));
		assertEquals("Qt_5.15.2_64bit", read("qt_version"));
	}

	@Test
	public void bannedFoldersAndEndingsAreSkippedWithTheirData() throws IOException
	{
		unpack(Fixtures.tar(
				"include/", null,
				"include/QtCore/qglobal.h", "#define QT",
				"lib/libQt5Core.a", "!<arch>",
				"includes/notes.txt", "kept",
				"lib/libQt5Core.so", "ELF"), "include", "*.a");
		assertFalse(exists("include"));
		assertFalse(exists("lib/libQt5Core.a"));
		// includes begins with include but survives, so a ban matches whole path parts, not a text
		// prefix.
		assertEquals("kept", read("includes/notes.txt"));
		// The file after the skipped .a still reads correctly, so a skip also consumes the skipped
		// entry's data blocks.
		assertEquals("ELF", read("lib/libQt5Core.so"));
	}

	@Test(expected = EOFException.class)
	public void anArchiveCutShortThrows() throws IOException
	{
		// 2000 bytes of data fill four 512-byte blocks after the header. Keeping 1024 bytes leaves
		// the header and only one data block, so reading runs out.
		byte[] archive = Fixtures.tar("lib/libQt5Core.so", repeat("x", 2000));
		unpack(Arrays.copyOf(archive, 1024));
	}
}
