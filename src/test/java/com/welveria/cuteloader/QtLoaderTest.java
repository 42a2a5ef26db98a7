/*
 * Runs QtLoader against a Robolectric activity. It covers when installed Qt is recognised,
 * ensureQt going straight to the callback, and a full askInstall plus Fixtures.yes install for
 * runtime and devel. It also covers a failed install that must still end, and how runInfo merges
 * .dep files. Each loader unpacks into where, a folder under the activity's files dir.
 */
package com.welveria.cuteloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class QtLoaderTest
{
	private Activity activity;
	private String where;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		where = activity.getFilesDir() + "/qt";
	}

	private QtLoader loader(String version, int abi, boolean devel)
	{
		return new QtLoader(activity, version, 1, abi, devel, where);
	}

	private void write(String name, String text) throws IOException
	{
		File file = new File(where, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void qtCountsAsInstalledForItsVersionAbiAndDevelFiles() throws IOException
	{
		assertFalse(loader("5.15.2", QtLoader.QT_ABI_64BIT, false).checkQtInstalled());
		// Qt counts as installed only when qt_version matches this version and ABI. A devel loader
		// also needs the include folder, as the next checks show.
		write("qt_version", "Qt_5.15.2_64bit\n");
		assertTrue(loader("5.15.2", QtLoader.QT_ABI_64BIT, false).checkQtInstalled());
		assertFalse(loader("5.12.0", QtLoader.QT_ABI_64BIT, false).checkQtInstalled());
		assertFalse(loader("5.15.2", QtLoader.QT_ABI_32BIT, false).checkQtInstalled());
		assertFalse(loader("5.15.2", QtLoader.QT_ABI_64BIT, true).checkQtInstalled());
		new File(where, "include").mkdirs();
		assertTrue(loader("5.15.2", QtLoader.QT_ABI_64BIT, true).checkQtInstalled());
	}

	@Test
	public void ensureQtRunsTheCallbackWithoutAskingWhenQtIsInPlace() throws IOException
	{
		write("qt_version", "Qt_5.15.2_64bit\n");
		AtomicBoolean ran = new AtomicBoolean();
		// With a matching qt_version present, the callback runs and no dialog is ever built.
		loader("5.15.2", QtLoader.QT_ABI_64BIT, false).ensureQt(() -> ran.set(true), true);
		assertTrue(ran.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void yesUnpacksTheArchiveFromCuteLoader() throws Exception
	{
		Fixtures.installCuteLoader(1);
		// The .a file and include are development files. The runtime pass must leave them out, and
		// the devel pass must keep them.
		Fixtures.serve("Qt_5.15.2_64bit", Fixtures.tar(
				"qt_version", "Qt_5.15.2_64bit\n",
				"lib/libQt5Core.so", "ELF",
				"lib/libQt5Core.so.5", "->libQt5Core.so",
				"lib/libQt5Core.dep", "lib/libQt5Core.so\n",
				"lib/libQt5Core.a", "!<arch>",
				"include/", null,
				"include/QtCore/qglobal.h", "#define QT"));
		for (boolean devel : new boolean[]{ false, true })
		{
			where = activity.getFilesDir() + "/qt-" + devel;
			QtLoader loader = loader("5.15.2", QtLoader.QT_ABI_64BIT, devel);
			AtomicBoolean ranOnMain = new AtomicBoolean();
			// The callback records whether it ran on the main looper's thread. The assertions show
			// it must run there once unpacking ends.
			loader.askInstall(() -> ranOnMain.set(Looper.getMainLooper().isCurrentThread()), false);
			Fixtures.yes();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(ranOnMain.get());
			// No toast means the install reported no error.
			assertNull(ShadowToast.getTextOfLatestToast());
			assertTrue(loader.checkQtInstalled());
			assertEquals(Paths.get(where, "lib/libQt5Core.so"), Files.readSymbolicLink(Paths.get(where, "lib/libQt5Core.so.5")));
			// Headers and static libraries arrive only in the devel pass. The runtime pass skips
			// them while still making the symlink.
			assertEquals(devel, new File(where, "include/QtCore/qglobal.h").exists());
			assertEquals(devel, new File(where, "lib/libQt5Core.a").exists());
		}
	}

	@Test
	public void anInstallThatFailsToastsAndStillEnds() throws Exception
	{
		Fixtures.installCuteLoader(1);
		// The provider is registered but holds no file, so opening the archive fails.
		Fixtures.serve("Qt_5.15.2_64bit", null);
		AtomicBoolean ran = new AtomicBoolean();
		loader("5.15.2", QtLoader.QT_ABI_64BIT, false).askInstall(() -> ran.set(true), false);
		Fixtures.yes();
		// The failure is reported as a toast, the progress dialog closes and the callback still
		// runs.
		assertEquals("Unhandled exception occurred", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ran.get());
	}

	@Test
	public void runInfoSortsTheDependenciesOfAllLibsOnce() throws IOException
	{
		write("lib/libQt5Core.dep", "lib/libQt5Core.so\n\njar/QtAndroid.jar\nplugins/platforms/libqtforandroid.so\norg.qtproject.qt5.android.QtNative\n");
		write("lib/libQt5Gui.dep", "lib/libQt5Core.so\nlib/libQt5Gui.so\n\njar/QtAndroid.jar\njar/QtAndroidBearer.jar\n");
		// Qt5Missing has no .dep file, so it is named in a warning toast and left out.
		// lib/libQt5Core.so, listed in both files, gives Qt5Core once, ahead of Qt5Gui.
		// jar/QtAndroid.jar also appears once, and the blank lines add nothing.
		QtLoader.QtRunInfo info = loader("5.15.2", QtLoader.QT_ABI_64BIT, false).runInfo(new String[]{ "Qt5Core", "Qt5Missing", "Qt5Gui" });
		assertEquals("WARNING: CuteLoader can not satisfy your application dependencies: Qt5Missing", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Qt5Core", "Qt5Gui"), info.libraries);
		assertEquals(Arrays.asList("jar/QtAndroid.jar", "jar/QtAndroidBearer.jar"), info.jars);
		assertEquals(Arrays.asList("plugins/platforms/libqtforandroid.so"), info.plugins);
		assertEquals(Arrays.asList("org.qtproject.qt5.android.QtNative"), info.classes);
	}
}
