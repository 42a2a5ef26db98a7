/*
 * Checks whether a Qt runtime of the requested version and ABI is already unpacked into a local
 * directory, and if it is not, gets it from a separate loader package. The loader's installed
 * version code is checked first. If the loader is missing or too old, the user is sent to the
 * store. If it is recent enough, the user confirms and a tar stream read from the loader's content
 * provider is unpacked on a worker thread. The caller's callback runs on the UI thread once that
 * finishes. After installation, runInfo reads per-library .dep files and sorts their entries into
 * libraries, jars, plugins and classes for starting the app.
 */
package com.welveria.cuteloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class QtLoader
{
	public static final String TAG = "CuteLoader";

	final public static String PACKAGE_NAME = "ru.iiec.cuteloader";
	final public static String CONTENT_PROVIDER_ROOT = "content://" + PACKAGE_NAME + "/qt/";
	final public static int QT_ABI_32BIT = 0;
	final public static int QT_ABI_64BIT = 1;
	final public static String[] QT_ABI_STRINGS = new String[]{ "32bit", "64bit" };
	final public static String[] QT_ABI_STRINGS_PRINTABLE = new String[]{ "32-bit", "64-bit" };
	final public static String[] QT_DEVEL_STRINGS_PRINTABLE = new String[]{ "runtime", "devel" };
	final public static String[] QT_SIZE_LIMITS = new String[]{ "80 MB", "100 MB" };

	public static final int CUTELOADER_INSTALL_REQUEST_CODE = Integer.parseInt("Cute", 36);

	/**
	 * Must be an activity: dialogs, toasts, runOnUiThread and startActivityForResult all need it.
	 */
	public Activity ctx;
	public String version;
	/**
	 * Used as an index into the two-element ABI arrays, so only QT_ABI_32BIT or QT_ABI_64BIT are
	 * valid.
	 */
	public int abi;
	public boolean isdevel;
	/**
	 * Root directory for unpacking, version-marker lookup and .dep file reads.
	 */
	public String where;
	/**
	 * Compared against the installed loader's versionCode after taking it modulo
	 * VERSION_CODE_SPLIT_VALUE.
	 */
	public int minVersionCode;
	public final int VERSION_CODE_SPLIT_VALUE = 100000;

	public QtLoader(Activity context, String ver, int versionCodeRequired,
			int targetABI, boolean develLibrariesNeeded, String qtInstallDirectory)
	{
		this.abi = targetABI;
		this.version = ver;
		this.ctx = context;
		this.where = qtInstallDirectory;
		this.isdevel = develLibrariesNeeded;
		this.minVersionCode = versionCodeRequired;
	}

	/**
	 * Patterns are either a path prefix ("include" matches the directory and everything under it)
	 * or, with a leading "*", a filename suffix. When the argument is true, nothing is excluded.
	 */
	private String[] getBannedFiles(boolean afterinstall)
	{
		if (afterinstall)
			return new String[]{};
		else
			return new String[]{ "include", "*.a" };
	}

	private String getPackageId()
	{
		// Serves both as the expected first line of the qt_version marker and as the path under
		// the content provider root.
		return "Qt_" + version + "_" + QT_ABI_STRINGS[abi];
	}

	public boolean checkQtInstalled()
	{
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(where + "/qt_version"));
			// An empty marker file makes readLine return null, and the resulting
			// NullPointerException is caught below as "not installed".
			boolean versionmatch = br.readLine().equals(getPackageId());
			br.close();
			boolean develmatches = true;
			if (isdevel)
				develmatches &= (new File(where + "/" + getBannedFiles(false)[0])).exists();
			return versionmatch && develmatches;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	public void ensureQt(final Runnable callback, boolean create_activity_result)
	{
		// With create_activity_result true, a store install is started for a result, so the
		// activity can later call notifyOnResult.
		if (!checkQtInstalled())
			askInstall(callback, create_activity_result);
		else if (callback != null)
			callback.run();
	}
	private final int PACKAGE_NOT_FOUND = 0;
	private final int PACKAGE_OK = 1;
	private final int PACKAGE_NEEDS_UPDATE = 2;
	private int isPackageInstalled(String packagename, PackageManager packageManager)
	{
		try
		{
			// Only the low five decimal digits are compared. For example, versionCode 2001234
			// gives 1234, and with minVersionCode 1500 that yields PACKAGE_NEEDS_UPDATE.
			int installed_version_code = packageManager.getPackageInfo(packagename, 0).versionCode % VERSION_CODE_SPLIT_VALUE;
			return installed_version_code < minVersionCode ? PACKAGE_NEEDS_UPDATE : PACKAGE_OK;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return PACKAGE_NOT_FOUND;
		}
	}


	public void notifyOnResult(final Runnable callback)
	{

		// Re-enters the confirmation flow only if the loader is now present and new enough;
		// otherwise it does nothing.
		if (isPackageInstalled(PACKAGE_NAME, ctx.getPackageManager()) == PACKAGE_OK)
			askInstall(callback, false);

	}


	public void askInstall(final Runnable callback, boolean call_activity_result)
	{
		int state = isPackageInstalled(PACKAGE_NAME, ctx.getPackageManager());
		switch(state)
		{
			// Declining either dialog leaves the callback unrun.
			case PACKAGE_OK:
				{ //CuteLoader is installed, need to confirm download of Qt part
					AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
					bldr.setMessage("This application requires Qt " + version + " for " + QT_ABI_STRINGS_PRINTABLE[abi] + " (" + QT_DEVEL_STRINGS_PRINTABLE[isdevel ? 1 : 0] +
							"). This can take up to " + QT_SIZE_LIMITS[isdevel ? 1 : 0] + " of internal memory.\nDo you want to proceed?");
					// The callback is handed on to startInstall and runs only after unpacking
					// ends.
					bldr.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startInstall(callback);
						}
					});
					bldr.setNegativeButton(android.R.string.no, null);
					bldr.show();
				}
				break;
			case PACKAGE_NEEDS_UPDATE:
			case PACKAGE_NOT_FOUND:
				{ // CuteLoader needs to be installed/updated
					AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
					bldr.setMessage(state == PACKAGE_NEEDS_UPDATE ? "CuteLoader needs to be updated for this application.\nWould you like to continue?" : "This application requires CuteLoader to load Qt.\nWould you like to install it?");
					bldr.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
								// The request code lets the activity recognise the return from the
								// store.
								if (call_activity_result)
									ctx.startActivityForResult(intent, CUTELOADER_INSTALL_REQUEST_CODE);
								else
									ctx.startActivity(intent);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								Toast.makeText(ctx, "Can not open the store to get CuteLoader", Toast.LENGTH_LONG).show();
							}
						}
					});
					bldr.setNegativeButton(android.R.string.no, null);
					bldr.show();
				}
				break;
		}

	}

	private void startInstall(final Runnable callback)
	{
		final ProgressDialog pd = new ProgressDialog(ctx);
		pd.setTitle("Qt " + version + " for " + QT_ABI_STRINGS_PRINTABLE[abi] + " installs...");
		pd.setMessage("Please wait...");
		// Not cancelable, so the user cannot leave while the worker thread writes files.
		pd.setCancelable(false);
		pd.show();
		new Thread(new Runnable() {
			public void run()
			{
				// The provider path is CONTENT_PROVIDER_ROOT plus the package id, e.g.
				// ".../qt/Qt_<version>_64bit" for abi 1.
				try (InputStream tar = ctx.getContentResolver().openInputStream(Uri.parse(CONTENT_PROVIDER_ROOT + getPackageId())))
				{
					new NanoTar(tar) {
						@Override void notifyName(final String filename)
						{
							// notifyName is called on the worker thread, so dialog updates are
							// posted to the UI thread.
							ctx.runOnUiThread(new Runnable() {
								public void run()
								{
									pd.setMessage("Unpacking " + filename);
								}
							});
						}
					}.unpackTo(where, getBannedFiles(isdevel));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					ctx.runOnUiThread(new Runnable() {
						public void run()
						{
							Toast.makeText(ctx, "Unhandled exception occurred", Toast.LENGTH_LONG).show();
						}
					});
				}
				// Runs after both success and a caught exception, so the dialog is always
				// dismissed and the callback always runs.
				ctx.runOnUiThread(new Runnable() {
					public void run()
					{
						pd.dismiss();
						if (callback != null)
							callback.run();
					}
				});
			}
		}).start();
	}
	public class QtRunInfo
	{
		public ArrayList<String> libraries = new ArrayList<String>();
		public ArrayList<String> jars = new ArrayList<String>();
		public ArrayList<String> classes = new ArrayList<String>();
		public ArrayList<String> plugins = new ArrayList<String>();

		QtRunInfo() {}
	};
	/**
	 * Each name l is read from <where>/lib/lib<l>.dep. Lines are merged in first-seen order across
	 * all files, with blanks and repeats dropped.
	 */
	public QtRunInfo runInfo(String[] libs)
	{
		QtRunInfo ret = new QtRunInfo();
		ArrayList<String> alldeps = new ArrayList<String>();
		HashSet<String> seen = new HashSet<String>();
		for (String l : libs)
		{
			String depfile = where + "/lib/lib" + l + ".dep";
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(depfile));
				String s;
				while ((s = br.readLine()) != null)
				{
					if (!"".equals(s) && seen.add(s)) //filter out duplicates
						alldeps.add(s);
				}
				br.close();
			}
			catch (FileNotFoundException ex)
			{
				// Missing dep files are reported but not fatal; the remaining libraries are still
				// processed.
				String msg = "WARNING: CuteLoader can not satisfy your application dependencies: " + l;
				Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
				Log.e(TAG, msg);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		for (String l : alldeps)
		{
			if (l.startsWith("jar/"))
				ret.jars.add(l);
			else if (l.startsWith("lib/"))
				ret.libraries.add(l.substring("lib/lib".length(), l.length() - 3));
			else if (l.endsWith(".so")) // plugins
				ret.plugins.add(l);
			else
				ret.classes.add(l);
		}
		return ret;
	}

	/**
	 * Minimal tar reader working in 512-byte records, with support for ustar prefixes and GNU long
	 * name/link records.
	 */
	abstract class NanoTar
	{
		static final int NANOTAR_BUFFER = 4096;
		DataInputStream is;
		NanoTar(InputStream is)
		{
			this.is = new DataInputStream(is);
		}
		/**
		 * Copies exactly length bytes. For example, 10000 bytes are copied as 4096, 4096 and 1808.
		 * readFully throws if the stream ends early.
		 */
		void copyStream(DataInputStream input, OutputStream output, int length) throws IOException
		{
			byte[] buffer = new byte[NANOTAR_BUFFER];
			int bytesLeft = length;
			while (bytesLeft > 0) {
				int toread = Math.min(NANOTAR_BUFFER, bytesLeft); // Read enough bytes to fill our buffer, or only what's left in the current entry
				input.readFully(buffer, 0, toread); // Read the bytes
				bytesLeft -= toread;
				output.write(buffer, 0, toread);
			}
		}
		
		@SuppressLint("NewApi")
		void chmod700(String fname)
		{
			File f = new File(fname);
			f.setExecutable(true);
			f.setReadable(true);
			f.setWritable(true);
		}
		
		/**
		 * Tar data is padded to whole records: 1000 becomes 1024, 512 stays 512 and 0 stays 0.
		 */
		int roundUp512(int size)
		{
			if (size % 512 != 0)
				return size + 512 - (size % 512);
			return size;
		}
		
		void symlink(String target, String dst) throws Exception
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				Os.symlink(target, dst);
			else //We'll need to exec "ln -s target dst"
				Runtime.getRuntime().exec(new String[]{ "ln", "-s", target, dst }).waitFor();
		}

		boolean isInside(String base, String path) throws IOException
		{
			String p = new File(path).getCanonicalPath();
			if (p.equals(base))
				return true;
			// Appending the separator prevents a sibling like /data/qt2 from matching base
			// /data/qt.
			return p.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}

		String stringNonZero(byte[] arr)
		{
			// Decodes with the platform default charset and removes NUL padding from fixed-width
			// header fields.
			return new String(arr).replace("\0", "");
		}
		String stringNonZero(byte[] arr, int offset, int length)
		{
			return new String(arr, offset, length).replace("\0", "");
		}
		abstract void notifyName(String name);

		@SuppressWarnings("ResultOfMethodCallIgnored")
		void unpackTo(String where, String[] banned) throws IOException
		{
			byte[] tarheader = new byte[512];
			String longname = null, longsymlink = null;
			byte[] allzeros = new byte[512];
			// Canonical base used for every containment check, so ".." segments or symlinked
			// parents in entry names are resolved before comparing.
			String basePath = new File(where + "/").getCanonicalPath();
			while (true)
			{
				is.readFully(tarheader);
				String filename = stringNonZero(tarheader, 0, 100);
				// An all-zero header marks the end of the archive; the second zero record is
				// skipped before closing.
				if (Arrays.equals(tarheader, allzeros))
				{
					is.skipBytes(512);
					is.close();
					return;
				}
				// The ustar magic sits at offset 257, and the 155-byte prefix at 345 extends names
				// beyond 100 bytes.
				if (new String(tarheader, 257, 5).equals("ustar"))
				{
					String prefix = stringNonZero(tarheader, 345, 155);
					if (!prefix.equals(""))
						filename = prefix + "/" + filename;
				}
				// A name from a preceding 'L' record overrides the header name and is used once.
				if (longname != null)
				{
					filename = longname;
					longname = null;
				}
				String outfname = where + "/" + filename;
				// The size is 11 octal digits, e.g. "00000001750" is 1000 bytes. Non-octal text
				// throws NumberFormatException to the caller.
				int filesize = Integer.parseInt(new String(tarheader, 124, 11), 8);
				boolean isbanned = false;
				for (String s : banned)
				{
					if (s.startsWith("*"))
					{
						if (filename.endsWith(s.substring(1)))
							isbanned = true;
					}
					else if (filename.startsWith(s + "/") || filename.equals(s))
						isbanned = true;
				}
				if (isbanned)
				{
					// A pending long link name belongs to this skipped entry, so it is cleared so
					// the next entry cannot pick it up.
					longsymlink = null;
					is.skipBytes(roundUp512(filesize));
					continue;
				}
				char type = (char)tarheader[156];
				if (!isInside(basePath, outfname))
				{
					Log.w(TAG, "Skipped file " + filename + " outside of " + where);
					is.skipBytes(roundUp512(filesize));
					continue;
				}
				// Clears what is at the path first. A non-empty directory is not removed, and
				// delete's result is ignored.
				if (type == '2' || type == '5' || type == '0') //remove existing directories/symlinks/files
					(new File(outfname)).delete();
				if (type == '5') //directory
				{
					(new File(outfname)).mkdirs();
					is.skipBytes(roundUp512(filesize));
					continue;
				}
				if (type == 'L' || type == 'K') // GNU long name extension, prepend 512 bytes with the actual filename
				{
					// The record's data is the long name itself, followed by padding up to the
					// next 512-byte boundary.
					byte[] longarr = new byte[filesize];
					is.readFully(longarr);
					is.skipBytes(roundUp512(filesize) - filesize);
					String tmp = stringNonZero(longarr);
					if (type == 'L')
						longname = tmp;
					else
						longsymlink = tmp;
					continue;
				}
				if (type == '2') // Symbolic link tar record, the actual target is written in linkname field 
				{
					String linkname = stringNonZero(tarheader, 157, 100);
					if (longsymlink != null) //GNU long link
						linkname = longsymlink;
					longsymlink = null;
					// The link target is resolved relative to the link's own directory, checked to
					// lie inside the base, and stored as that joined path.
					String linktgt = (new File(outfname)).getParent() + "/" + linkname;
					try
					{
						if (isInside(basePath, linktgt))
							symlink(linktgt, outfname);
						else
							Log.w(TAG, "Skipped symlink " + outfname + " to " + linktgt + " outside of " + where);
					}
					catch (Exception ex)
					{
						Log.w(TAG, "Failed to create symlink: " + outfname + " " + linktgt);
						ex.printStackTrace();
					}
					// Symlink entries normally have size 0, so this usually skips nothing.
					is.skipBytes(roundUp512(filesize));
					continue;
				}
				// Only type '0' is written as a regular file; every other remaining type,
				// including hard links, is logged and its data skipped.
				if (type != '0')
				{
					Log.w(TAG, "Skipped file " + filename + " of type " + type);
					longsymlink = null;
					is.skipBytes(roundUp512(filesize));
					continue;
				}
				(new File(outfname)).getParentFile().mkdirs();
				notifyName(filename);
				try (FileOutputStream fos = new FileOutputStream(outfname))
				{
					copyStream(is, fos, filesize);
					fos.flush();
				}
				chmod700(outfname);
				// copyStream consumed exactly filesize bytes, so only the padding to the record
				// boundary remains.
				is.skipBytes(roundUp512(filesize) - filesize);
			}
		}
	};
};
