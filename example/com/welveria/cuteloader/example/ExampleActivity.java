/*
 * Starts Qt for a host activity. onCreate builds a QtLoader for Qt 5.15.2, 64-bit, without
 * development files, unpacking under the app's files dir, and asks ensureQt to run start once Qt
 * is there. If CuteLoader first had to come from the store, onActivityResult passes the same start
 * to notifyOnResult. start then shows the four lists that runInfo builds for Qt5Core.
 */
package com.welveria.cuteloader.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.welveria.cuteloader.QtLoader;

/**
 * What a host app does with QtLoader: makes sure Qt is installed, continues after the store when
 * CuteLoader had to be installed, then shows what runInfo says to load.
 */
public class ExampleActivity extends Activity
{
	private QtLoader loader;

	private final Runnable start = new Runnable() {
		public void run()
		{
			QtLoader.QtRunInfo info = loader.runInfo(new String[]{ "Qt5Core" });
			TextView view = new TextView(ExampleActivity.this);
			view.setText("libraries: " + info.libraries + "\njars: " + info.jars + "\nplugins: " + info.plugins + "\nclasses: " + info.classes);
			setContentView(view);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loader = new QtLoader(this, "5.15.2", 1, QtLoader.QT_ABI_64BIT, false, getFilesDir() + "/qt");
		loader.ensureQt(start, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == QtLoader.CUTELOADER_INSTALL_REQUEST_CODE)
			loader.notifyOnResult(start);
	}
}
