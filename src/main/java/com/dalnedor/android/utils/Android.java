/*
 * Static helpers around Android framework calls: sharing a file, reading the app version, pinning
 * and releasing screen orientation, screen density, capturing the log, picking and creating
 * documents through the system document UI, window visibility, and the wlan0 hardware address.
 * Picking and creating work in two steps. A pickFile or createFile call starts a chooser with a
 * request code, and the caller then passes the Intent it gets back in its result callback to the
 * matching HandleResult method. getDisplayRotation gives lockOrientation a code from 0 to 3, or
 * -1, and that code decides which fixed orientation is requested. No state is kept between calls.
 */
package com.dalnedor.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Android
{
	public static void shareFile(Context context, File fFile, Mime.TYPE mimeType, String title)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fFile));
		shareIntent.setType(mimeType.getMimeType());
		context.startActivity(Intent.createChooser(shareIntent, title));
	}
	
	/**
	 * Reads versionName of the calling app's own package. Returns null when c is null, and passes
	 * on NameNotFoundException from the package manager.
	 */
	public static String getVersionName(Context c) throws PackageManager.NameNotFoundException 
	{
		String ret = null;
		
		if (c != null)
		{
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			ret = info.versionName;
		}
		
		return ret;
	}
	
	/** WARNING: Window Manager can be null
	 * 
	 */
	private static int getDisplayRotation(Context context)
	{
		// -1 means no match. It is returned when the context or window manager is null, or when
		// rotation and configured orientation disagree, as on a device whose natural orientation
		// is landscape at ROTATION_0.
		int mode = -1;
		if (context != null)
		{
			WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (winManager != null)
			{
				int androidOriention = context.getResources().getConfiguration().orientation;
				int rotation = winManager.getDefaultDisplay().getRotation();
				
				// Maps rotation to a code that lockOrientation understands: ROTATION_90 in
				// landscape gives 0, ROTATION_180 in portrait gives 1, ROTATION_270 in landscape
				// gives 2, and ROTATION_0 in portrait gives 3. Checking the configuration as well
				// keeps a pair such as ROTATION_90 in portrait from being taken as landscape.
				switch (rotation)
				{
				   case Surface.ROTATION_0: { if (androidOriention == Configuration.ORIENTATION_PORTRAIT) { mode = 3; } } break;
				   case Surface.ROTATION_90: { if (androidOriention == Configuration.ORIENTATION_LANDSCAPE) { mode = 0; } } break;
				   case Surface.ROTATION_180: { if (androidOriention == Configuration.ORIENTATION_PORTRAIT) { mode = 1; } } break;
				   case Surface.ROTATION_270: { if (androidOriention == Configuration.ORIENTATION_LANDSCAPE) { mode = 2; } } break;
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Pins the activity to the orientation it shows now, so a later device rotation no longer
	 * turns the screen; unlockOrientation releases it. When getDisplayRotation returns -1, nothing
	 * is requested and the orientation stays as it was.
	 */
	public static void lockOrientation(Activity activity) 
    {
        if(activity != null)
        {
        	int displayRotation = getDisplayRotation(activity);
        	
            switch(displayRotation)
            {
            	case 0: { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); } break;
            	case 1: { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); } break;
            	case 2: { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); } break;
            	case 3: { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } break;
            	default:
            		break;
            }
        }
    }

    /**
     * Hands orientation back to the user's preference. Unlike lockOrientation, this does not check
     * activity for null.
     */
    public static void unlockOrientation(Activity activity) 
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
	
	/**
	 * Returns the density bucket the system assigned, such as 480 on an xxhdpi screen, which can
	 * be compared directly with a DPI value below.
	 */
	public static int getDpi(Context context)
	{
		int ret = 0;
		
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		ret = metrics.densityDpi;
		
		return ret;
	}
	
	/**
	 * Averages the measured horizontal and vertical densities. For xdpi 400 and ydpi 402 the
	 * result is 401.0. Unlike getDpi, this is not rounded to a bucket.
	 */
	public static float getDpiXY(Context context)
	{
		float ret = -1;
		
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		ret = metrics.xdpi + metrics.ydpi;
		
		ret = ret / 2.0f;
		
		return ret;
	}
	
	/**
	 * Runs logcat with -d, which dumps the current buffer and exits, so the read loop ends at end
	 * of stream instead of waiting for new entries. Lines are rejoined with the platform
	 * separator. The finally block closes the reader and destroys the process whether reading
	 * succeeds or throws.
	 */
	public static String logcat() throws IOException
	{
		String[] tmpStr = { "logcat", "-d" };
		
		Process logcatProc = Runtime.getRuntime().exec(tmpStr);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
		
		try
		{
		StringBuilder builder = new StringBuilder();
		String line;
	    String newLine = System.getProperty("line.separator");
	    while ((line = reader.readLine()) != null) 
	    {
	        builder.append(line);
	        builder.append(newLine);
	    }

	    return builder.toString();
		}
		finally
		{
			reader.close();
			logcatProc.destroy();
		}
	}
	
	/**
	 * Screen density buckets, in dpi
	 */
	public enum DPI
	{
		LDPI(120), //0.75 of Mdpi
		MDPI(160), //Baseline
		HDPI(240), //1.5 of Mdpi
		XHDPI(320), //2.0 of Mdpi
		XXHDPI(480), //3.0 of Mdpi
		XXXHDPI(640); //4.0 of Mdpi
		
		/**
		 * Holds the dpi given to the constant, in the same units as getDpi's result.
		 */
		private int value = 0;
		DPI(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Older argument order, with the MIME types before the title. It builds the same intent as the
	 * title-first overloads, so both orders show the same picker.
	 */
	@Deprecated
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void pickFile(Activity activity, int requestCode, Mime.TYPE[] mimeTypeList, String title)
	{
		activity.startActivityForResult(createPickFileIntent(title, mimeTypeList) , requestCode);
	}
	
	@Deprecated
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void pickFile(Fragment fragment, int requestCode, Mime.TYPE[] mimeTypeList, String title)
	{
		fragment.startActivityForResult(createPickFileIntent(title, mimeTypeList), requestCode);
	}
	
	/**
	 * Starts the system document picker. The chosen document arrives in the result callback under
	 * requestCode, where pickFileHandleResult or pickFileHandleResultGetURI read it.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void pickFile(Activity activity, int requestCode, String title, Mime.TYPE[] mimeTypeList)
	{
		activity.startActivityForResult(createPickFileIntent(title, mimeTypeList) , requestCode);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void pickFile(Fragment fragment, int requestCode, String title, Mime.TYPE[] mimeTypeList)
	{
		fragment.startActivityForResult(createPickFileIntent(title, mimeTypeList), requestCode);
	}
	
	/**
	 * String MIME types such as "image/png" go straight into EXTRA_MIME_TYPES. Passing none leaves
	 * every openable type selectable.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void pickFile(Activity activity, int requestCode, String title, String... mimeTypeList)
	{
		activity.startActivityForResult(createPickFileIntent(title, mimeTypeList) , requestCode);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void pickFile(Fragment fragment, int requestCode, String title, String... mimeTypeList)
	{
		fragment.startActivityForResult(createPickFileIntent(title, mimeTypeList), requestCode);
	}
	
	/**
	 * Converts each Mime.TYPE to its MIME string. A null or empty array stays null, so the String
	 * overload adds no EXTRA_MIME_TYPES and no type filter applies.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private static Intent createPickFileIntent(String title, Mime.TYPE[] mimeTypeList)
	{
		String[] mimeTypes = null;
		if (mimeTypeList != null && (mimeTypeList.length > 0))
		{
			mimeTypes = new String[mimeTypeList.length];
			for (int i = 0; i < mimeTypeList.length; i++)
			{
				mimeTypes[i] = mimeTypeList[i].getMimeType();
			}
		}
		
		return createPickFileIntent(title, mimeTypes);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private static Intent createPickFileIntent(String title, String... mimeTypeList)
	{
		// ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
		// browser.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		// Filter to only show results that can be "opened", such as a
		// file (as opposed to a list of contacts or timezones)
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Accept any type here; the actual filter is given by EXTRA_MIME_TYPES, if any.
		intent.setType("*/*");
		if (mimeTypeList != null && mimeTypeList.length > 0)
        {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeList);
        }
		
		// The chooser shows title and lets the user choose among the apps that handle
		// ACTION_OPEN_DOCUMENT.
		return Intent.createChooser(intent, title);
	}
	
	/**
	 * Reads the whole picked document into memory. Returns null when the Intent has no Uri, the
	 * display name is null or empty, the stream cannot be opened, or reading throws IOException;
	 * in that last case the exception is only printed.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public static byte[] pickFileHandleResult(Context context, Intent resultData)
    {
        byte[] ret = null;

        // The document selected by the user won't be returned in the intent.
        // Instead, a URI to that document will be contained in the return intent
        // provided to this method as a parameter.
        // Pull that URI using resultData.getData().
        Uri uri = pickFileHandleResultGetURI(resultData);
        if(uri != null)
        {
            String displayName = getDisplayNameFromURI(context, uri);
            if (displayName != null && !displayName.equals(""))
            {
                try 
                {
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    if (is != null) 
                    {
                        try
                        {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] b = new byte[1024];
                        int read = 0;
                        // Copies in 1024-byte chunks until read yields no more bytes. For example,
                        // a 2500-byte document takes reads of 1024, 1024 and 452 bytes.
                        while ((read = is.read(b)) > 0) 
                        {
                            baos.write(b, 0, read);
                        }

                        baos.flush();
                        baos.close();

                        ret = baos.toByteArray();
                        }
                        finally
                        {
                            // Closes the input stream even when reading throws, before the catch
                            // below prints the error.
                            is.close();
                        }
                    }
                } 
                catch (IOException e1) 
                {
                    e1.printStackTrace();
                }
            }
        }

        return ret;
    }
	
	/**
	 * Copies the picked document into destFile, overwriting it, and returns true once the bytes
	 * are written and the stream is closed. Returns false when nothing was read, the document is
	 * empty, or opening or writing destFile fails.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public static boolean pickFileHandleResult(Context context, Intent resultData, File destFile)
    {
        byte[] fileData = pickFileHandleResult(context, resultData);
        if(fileData != null && fileData.length > 0)
        {
            FileOutputStream fos = null;
            try 
            {
                fos = new FileOutputStream(destFile);
                fos.write(fileData);
                fos.flush();
                fos.close();

                return true;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs after failure as well as success. Any exception from this second close,
                // after the one in the try block, is ignored.
                if (fos != null)
                {
                    try { fos.close(); } catch (IOException ignored) { }
                }
            }
        }

        return false;
    }
	
	/**
	 * Queries the content resolver for the document's metadata and returns DISPLAY_NAME from the
	 * first row. Returns null when there is no cursor or no rows. The cursor is closed once it has
	 * been obtained.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public static String getDisplayNameFromURI(Context context, Uri uri)
	{
	    String displayName = null;

	    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
	    if (cursor != null)
	    {
	        try 
	        {
	            if (cursor.moveToFirst()) 
	            {
	                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	            }
	        } 
	        finally 
	        {
	            cursor.close();
	        }
	    }

	    return displayName;
	}
	
	/**
	 * Returns the Uri carried in the result Intent, or null when resultData is null.
	 */
	public static Uri pickFileHandleResultGetURI(Intent resultData)
    {
		Uri ret = null;

        if (resultData != null) 
        {
        	ret = resultData.getData();
        }

        return ret;
    }
	
	/**
	 * True when the device runs apiLevel or newer. With SDK_INT 21, calls for 19 and 21 return
	 * true and a call for 23 returns false.
	 */
	public static boolean apiLevelAtLeast(int apiLevel)
	{
		return apiLevel <= Build.VERSION.SDK_INT;
	}
	
	/**
	 * FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible; clearKeepScreenOn
	 * removes the flag again.
	 */
	public static void setKeepScreenOn(Activity activity)
	{
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public static void clearKeepScreenOn(Activity activity)
	{
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * The Context versions are instance methods that start the chooser with startActivity, so no
	 * result Intent returns to the caller. The Activity and Fragment versions use
	 * startActivityForResult.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public final void createFile(Context context, String fileName, Mime.TYPE typeOfFile, int requestCode)
	{
		createFile(context, fileName, typeOfFile, requestCode, true);
	}
	
	/**
	 * Defaults localOnly to true, limiting the save location to storage on the device.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void createFile(Activity activity, String fileName, Mime.TYPE typeOfFile, int requestCode)
	{
		createFile(activity, fileName, typeOfFile, requestCode, true);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void createFile(Fragment fragment, String fileName, Mime.TYPE typeOfFile, int requestCode)
	{
		createFile(fragment, fileName, typeOfFile, requestCode, true);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public final void createFile(Context context, String fileName, Mime.TYPE typeOfFile, int requestCode, boolean localOnly)
	{
		context.startActivity(getIntentChooserCreateFile(fileName, typeOfFile, localOnly));
	}
	
	/**
	 * The created document's Uri arrives in the result callback under requestCode; pass that
	 * Intent to createFileHandleResult to write into the document.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void createFile(Activity activity, String fileName, Mime.TYPE typeOfFile, int requestCode, boolean localOnly)
	{
		activity.startActivityForResult(getIntentChooserCreateFile(fileName, typeOfFile, localOnly), requestCode);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static void createFile(Fragment fragment, String fileName, Mime.TYPE typeOfFile, int requestCode, boolean localOnly)
	{
		fragment.startActivityForResult(getIntentChooserCreateFile(fileName, typeOfFile, localOnly), requestCode);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private static Intent getIntentChooserCreateFile(String fileName, Mime.TYPE typeOfFile, boolean localOnly)
	{
		// ACTION_CREATE_DOCUMENT is the intent to create a new file via the system's file
		// browser.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

		// Filter to only show results that can be "opened", such as a
		// file (as opposed to a list of contacts or timezones)
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// MIME type of the file to create, and its suggested name.
		intent.setType(typeOfFile.getMimeType());
		// EXTRA_TITLE is the suggested file name, which the user can still edit in the save
		// dialog.
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		
		if(localOnly)
		{
    		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

		return Intent.createChooser(intent, "");
	}
	
	/**
	 * Opens a stream for writing into the document the user created, or returns null when the
	 * Intent carries no Uri. The caller owns the stream and must close it. FileNotFoundException
	 * from the resolver is passed on.
	 */
	public static OutputStream createFileHandleResult(Context context, Intent resultData) throws FileNotFoundException
	{
		OutputStream ret = null;
		
		Uri selectedFile = createFileHandleResultGetUri(context, resultData);
		if(selectedFile != null)
		{
			ret = context.getContentResolver().openOutputStream(selectedFile);
		}
		
		return ret;
	}
	
	/**
	 * Same lookup as pickFileHandleResultGetURI: the Uri from resultData, or null for a null
	 * Intent. context is not used.
	 */
	public static Uri createFileHandleResultGetUri(Context context, Intent resultData)
	{
		Uri ret = null;
		
		if (resultData != null) 
        {
			ret = resultData.getData();
        }
		
		return ret;
	}

	/**
	 * Uses the configuration's orientation, not the display rotation. Any value other than
	 * landscape, including undefined, yields false.
	 */
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * GONE on the decor view hides the whole window content while the activity stays alive;
	 * showWindow reverses it.
	 */
	public static void hideWindow(Activity activity)
	{
		activity.getWindow().getDecorView().setVisibility(View.GONE);
	}

	/**
	 * Does nothing when the dialog has no window.
	 */
	public static void hideWindow(Dialog dialog)
	{
		Window window = dialog.getWindow();
		if (window != null)
			window.getDecorView().setVisibility(View.GONE);
	}

	public static void showWindow(Dialog dialog)
	{
		Window window = dialog.getWindow();
		if (window != null)
			window.getDecorView().setVisibility(View.VISIBLE);
	}

	public static void showWindow(Activity activity)
	{
		activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
	}

	/**
	 * Returns MAC address of the wlan0 interface.
	 * @return  mac address, empty string if it has no hardware address, or "unknown"
	 */
	public static String getMacAddress() {
		// Returns at the first interface named wlan0, ignoring case. If there is no such
		// interface, or any exception occurs while listing, the method falls through to "unknown".
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
				byte[] mac = intf.getHardwareAddress();
				// An interface without a hardware address yields the empty string rather than
				// "unknown".
				if (mac==null) return "";
				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac) {
					// Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes
					// "ff:" and not a negative value. Byte 10 gives "a:", which the padding below
					// turns into "0a:".
					String part = Integer.toHexString(aMac & 0xFF) + ":";
					// pad single hex digits to two
					if (part.length() <= 2) part = "0" + part;
					buf.append(part);
				}
				// Drops the colon after the last byte, giving for example 0a:1b:2c:3d:4e:5f for a
				// six-byte address.
				if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
				return buf.toString();
			}
		} catch (Exception ignored) { }
		return "unknown";
	}
}
