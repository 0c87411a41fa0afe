/*
 * Lets the user pick a file through another app and copies it into a RequestBox folder in this
 * app's own storage. RequestSharedFile starts this activity and passes the mime type and intent
 * action as extras. onCreate reads these, defaulting to any type and ACTION_PICK, and launches the
 * picker for a result. onActivityResult opens the returned URI, reads its display name and hands
 * both to SaveData, which copies the bytes; the activity then finishes.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RequestDataActivity extends Activity {

	private final static String TAG = "RequestDataActivity";

	/**
	 * Relative folder with a trailing slash, resolved under the external or internal files
	 * directory; RequestFolderName returns it so callers can locate copied files.
	 */
	private static final String REQUESTBOX_FOLDER = "RequestBox/";

	public Context context;

	/**
	 * The static entry point has no instance of this class, so it borrows Unity's current activity
	 * as the context for starting it.
	 */
	public static Activity GetUnityActivity() {
		return UnityPlayer.currentActivity;
	}

	public static void RequestSharedFile(String intentAction, String requestMimeType)
	{
		Log.v(TAG, "RequestSharedFile : " + requestMimeType);

		// Start this activity with the requested mime type and intent action
		Intent requestDataIntent = new Intent(GetUnityActivity(), RequestDataActivity.class);
		requestDataIntent.putExtra("mimeType", requestMimeType);
		requestDataIntent.putExtra("intentAction", intentAction);

		GetUnityActivity().startActivity(requestDataIntent);
	}

	private Intent requestFileIntent;

	public String requestMimeType;

	/**
	 * Holds the same descriptor as the local pfd, which is the one that gets closed.
	 */
	private ParcelFileDescriptor inputPFD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		Log.v(TAG, "FullImageActivity Create");

		Intent intent = getIntent();

		requestMimeType = "*/*";
		if (intent.hasExtra("mimeType")) {
			requestMimeType = intent.getExtras().getString("mimeType");
		}

		String intentAction = Intent.ACTION_PICK;
		if (intent.hasExtra("intentAction")) {
			intentAction = intent.getExtras().getString("intentAction");
		}

		requestFileIntent = new Intent(intentAction);
		requestFileIntent.setType(requestMimeType);
		// Request code 0 is never checked in onActivityResult, so any result is handled as this
		// request.
		startActivityForResult(requestFileIntent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

		// A cancelled picker skips the copy and only finishes.
		if (resultCode == RESULT_OK) {
			Uri uri = returnIntent.getData();
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			/*
			 * Get the column index of the display name
			 * and move to the first row in the Cursor.
			 */
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			// The display name is read from the first row of the query.
			cursor.moveToFirst();

			ParcelFileDescriptor pfd = null;
			try {
				pfd = inputPFD = getContentResolver().openFileDescriptor(uri, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("MainActivity", "File not found.");
				finish();
				return;
			}
			FileDescriptor fileDescriptor = pfd.getFileDescriptor();
			SaveData(fileDescriptor, cursor.getString(nameIndex));
			cursor.close();
			try {
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Closes this activity, returning to the activity that started it.
		finish();
	}

	private void SaveData(FileDescriptor fileDescriptor, String fileName)
	{
		try {
			// Pick the destination folder, external storage if writable
			File destinationFolder;
			if (isExternalStorageWritable()) {
				destinationFolder = new File(context.getExternalFilesDir(null), REQUESTBOX_FOLDER);
			} else {
				destinationFolder = new File(context.getFilesDir(),REQUESTBOX_FOLDER);
			}

			if (!destinationFolder.exists()) {
				destinationFolder.mkdirs();
			}

			InputStream inputStream = new FileInputStream(fileDescriptor);

			// Keep only the last path segment so the name cannot leave the folder
			File outputFile = new File(destinationFolder, new File(fileName).getName());
			// getName strips any directories from the display name, so "docs/report.pdf" becomes
			// "report.pdf".
			Log.v(TAG, "Copying file : " + outputFile.getAbsolutePath());

			// With 256-byte reads, a 1000-byte file takes four reads, the last returning 232
			// bytes.
			byte[] buf = new byte[256];
			// FileOutputStream replaces any existing file with the same name.
			OutputStream out = new FileOutputStream(outputFile);
			try {
				int len;
				while ((len = inputStream.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				// Both streams close even when a read or write fails; the exception then reaches
				// the outer catch, leaving a partial file.
				inputStream.close();
				out.close();
			}
		} catch (Exception ex) {
			// Failures are only logged; nothing reports them to the caller.
			Log.e(TAG, "Error Importing data (importData) : " + ex.toString());
		}
	}

	/**
	 * Only a read-write mount counts, so a read-only external volume makes SaveData use internal
	 * storage.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public static String RequestFolderName()
	{
		return REQUESTBOX_FOLDER;
	}

}
