package com.android.rk.provider;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.rk.bookspath.Paths;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class BookScannerReceiver extends BroadcastReceiver {
	private static final String TAG = "BookScannerReceiver";

	private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
	private static final String ACTION_USB_STATE_ADD = "android.hardware.usb.action.USB_STATE_ADD";
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();

		Log.d(TAG, "action ================================= " + action);
		if (action.equals(Intent.ACTION_SHUTDOWN)) {
			SharedPreferences sharedP = context.getSharedPreferences(
					"EBOOK_MOUNT", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedP.edit();
			editor.putBoolean("SHUTDOWN", true);
			// commit writes synchronously, so the flag is stored before onReceive returns.
			editor.commit();
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences sharedP = context.getSharedPreferences(
					"EBOOK_MOUNT", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedP.edit();
			editor.putBoolean("BOOT_COMPLETED", true);
			editor.commit();
		} else if (action.equals(ACTION_USB_STATE)) {
			Bundle bundle = intent.getExtras();
			// These keys are the USB_* constants declared at the end of the class; a missing key
			// reads as false.
			boolean connected = bundle.getBoolean(USB_CONNECTED);
			boolean configured = bundle.getBoolean(USB_CONFIGURED);
			boolean mtpEnabled = bundle.getBoolean(USB_FUNCTION_MTP);
			boolean ptpEnabled = bundle.getBoolean(USB_FUNCTION_PTP);

			String storageState = android.os.Environment.getExternalStorageState();
			String funcState = android.os.SystemProperties.get(
					"persist.sys.usb.config", "");
			// Keeps only the first function of the comma list, so "mtp,adb" becomes "mtp"; a value
			// with no comma, or one starting with a comma (index 0), is left whole.
			int index = funcState.indexOf(',');
			if (index > 0) {
				funcState = funcState.substring(0, index);
			}

			System.out.println("connected : " + connected + " , configured : "
					+ configured + ", mtpEnabled : " + mtpEnabled
					+ " , +ptpEnabled : " + ptpEnabled + ",functions:"
					+ funcState);

			// The scan starts only when the first USB function is mtp or ptp and external storage
			// is mounted, read-write or read-only.
			if (("mtp".equals(funcState) || "ptp".equals(funcState))
					&& ("mounted".equals(storageState) || "mounted_ro"
							.equals(storageState))) {
				scan(context, "content://android/books",false);
			}
		} else if (uri.getScheme().equals("file")) {
			String path = uri.getPath();
			Log.d(TAG, " bootcompleted, path = " + path);
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				scan(context, "content://android/books",false);
				
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
					|| action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				if (path != null) {
					scanFile(context, path);
				}
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

				String funcState = android.os.SystemProperties.get(
						"persist.sys.usb.config", "");
				int index = funcState.indexOf(',');
				if (index > 0) {
					funcState = funcState.substring(0, index);
				}
				// The scan is skipped only when the first USB function is mass_storage and the
				// ejected path equals Paths.ScannBookPath[0]; any other eject stops the scan
				// service and starts a full scan.
				if (!"mass_storage".equals(funcState) || path == null
						|| !path.equals(Paths.ScannBookPath[0])) {
					Intent scanService = new Intent(context,
							BookScannService.class);
					// Stops a running scan before the next startService call asks for a new one.
					context.stopService(scanService);

				    scan(context, "content://android/books",false);
					
				}
			} else if (action.equals(ACTION_USB_STATE_ADD)) {
				scan(context, "content://android/books",false);
			}
		}
	}

	/**
	 * Returns the value after "=" on the persist.sys.usb.config line of /system/build.prop, such
	 * as "mtp,adb" for "persist.sys.usb.config=mtp,adb". It returns null when no such line comes
	 * before the first empty line or the end of the file, or when reading throws.
	 */
	public String getStringFormFile() {
		RandomAccessFile reader = null;
		String func = null;
		File configFile = new File("/system/build.prop");
		try {
			reader = new RandomAccessFile(configFile, "r");
			String str;
			String[] temp;
			while ((str = reader.readLine()) != null && !str.equals("")) {
				temp = str.split("=");
				if (temp[0].equals("persist.sys.usb.config")) {
					func = temp[1];
					break;
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Exception opening file: " + configFile.getAbsolutePath(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return func;

	}

	/**
	 * Only the first 10 running services that ActivityManager returns are checked for
	 * BookScannService by class name.
	 */
	public boolean isWorked(Context context) {
		ActivityManager myManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(10);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName()
					.equals("com.android.rk.provider.BookScannService")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The volume and boot flag travel as the "volume" and "boot" extras; every caller in this
	 * class passes false.
	 */
	private void scan(Context context, String volume, boolean bootCompleted) {
		Bundle args = new Bundle();
		args.putString("volume", volume);
		args.putBoolean("boot", bootCompleted);

		context.startService(new Intent(context, BookScannService.class)
				.putExtras(args));
	}

	/**
	 * Asks the service to scan a single path, passed in the "filepath" extra.
	 */
	private void scanFile(Context context, String path) {
		context.startService(new Intent(context, BookScannService.class)
				.putExtra("filepath", path));
	}

	/**
	 * Bundle keys read from the USB_STATE broadcast extras in onReceive.
	 */
	public static final String USB_CONNECTED = "connected";
	public static final String USB_CONFIGURED = "configured";
	public static final String USB_FUNCTION_MTP = "mtp";
	public static final String USB_FUNCTION_PTP = "ptp";
}
