/*
 * Runs ExampleActivity under Robolectric through its dialogs. With no CuteLoader, the first dialog
 * sends the user to the store. Once CuteLoader and an archive are in place, the store result leads
 * to the Qt dialog, the install and the lists on screen. With CuteLoader at versionCode 2100000,
 * the update dialog appears, and a cancelled return raises no new dialog.
 */
package com.welveria.cuteloader.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.TextView;

import com.welveria.cuteloader.Fixtures;
import com.welveria.cuteloader.QtLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest
{
	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Yes on the newest dialog, which sends the user to the store: what the activity started. */
	private static ShadowActivity.IntentForResult store(ExampleActivity activity) throws InterruptedException
	{
		Fixtures.yes();
		// Robolectric does not launch the store, so the test reads back the intent the activity
		// asked to start.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void installsCuteLoaderThenQtThenListsWhatToLoad() throws Exception
	{
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		assertEquals("This application requires CuteLoader to load Qt.\nWould you like to install it?", message());
		ShadowActivity.IntentForResult store = store(activity);
		assertEquals(Uri.parse("market://details?id=ru.iiec.cuteloader"), store.intent.getData());
		assertEquals(QtLoader.CUTELOADER_INSTALL_REQUEST_CODE, store.requestCode);

		// CuteLoader and its archive are set up only after the store intent. That way only the
		// check run by the result can find them.
		Fixtures.installCuteLoader(1);
		Fixtures.serve("Qt_5.15.2_64bit", Fixtures.tar(
				"qt_version", "Qt_5.15.2_64bit\n",
				"lib/libQt5Core.dep", "lib/libQt5Core.so\njar/QtAndroid.jar\nplugins/platforms/libqtforandroid.so\norg.qtproject.qt5.android.QtNative\n"));
		// Delivering the result calls onActivityResult with the install request code.
		// notifyOnResult then finds CuteLoader and asks about Qt.
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, null);
		assertTrue(message().startsWith("This application requires Qt 5.15.2 for 64-bit (runtime)."));
		Fixtures.yes();
		assertEquals("libraries: [Qt5Core]\njars: [jar/QtAndroid.jar]\nplugins: [plugins/platforms/libqtforandroid.so]\nclasses: [org.qtproject.qt5.android.QtNative]",
				((TextView) shadowOf(activity).getContentView()).getText().toString());
	}

	@Test
	public void aCuteLoaderTooOldIsToBeUpdatedAndNotAskedForAgain() throws Exception
	{
		Fixtures.installCuteLoader(2100000);
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		assertEquals("CuteLoader needs to be updated for this application.\nWould you like to continue?", message());
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(activity).receiveResult(store(activity).intent, Activity.RESULT_CANCELED, null);
		// The same dialog object is still the latest one, so the cancelled store return did not
		// ask again.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}
}
