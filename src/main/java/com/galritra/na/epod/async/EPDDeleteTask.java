package com.galritra.na.epod.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galritra.na.epod.R;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

import java.io.File;

/**
 * Creating an instance runs the deletion at once. No separate start call is needed.
 */
public class EPDDeleteTask {

	private Context mContext;

	private long mInterval;

	public EPDDeleteTask(Context cnt) {
		mContext = cnt;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// load the default of shared preference of interval keeping
		String key = mContext.getString(R.string.prefkey_interval_delete);
		// A missing key gives -1, which disables deletion. A non-numeric value throws
		// NumberFormatException from the constructor.
		mInterval = Long.parseLong(settings.getString(key, "-1"));
		
		// Only if this interval is larger than zero then it leads to the deleting process
		if (mInterval > 0) {
			// Only when keeping interval is larger than 0 we start the deleting process
			deleteFinishedBol();
		}
	}

	public void deleteFinishedBol() {
		// Double check to reject any delete attempt when interval is not larger than zero
		if (mInterval > 0) {
			// the BOL finish time is calculated with this interval from now
			EPDDbHelper database = new EPDDbHelper(mContext);
			// Find the list of bol id that should be deleted
			long[] bolIds = database.getIdOfFinishedBols(mInterval);
			// for each bol id delete the database entry and its signature files
			for (long bolid : bolIds) {
				// The database row goes first, then the files. Absent files are skipped, and the
				// result of File.delete is not checked.
				database.deleteBolFromDatabase(bolid);
				deleteSignatureFile(bolid);
			}
		}
	}

	private void deleteSignatureFile(long bolid) {
		// Load the driver signature file. If it cannot be found do nothing
		File oldDriverFile = new File(mContext.getFilesDir(), EPDBol.getDriverSignatureFileName(bolid));
		if (oldDriverFile.exists()) {
			oldDriverFile.delete();
		}

		// Load the customer signature file. If it cannot be found do nothing
		File oldCustomerFile = new File(mContext.getFilesDir(), EPDBol.getCustomerSignatureFileName(bolid));
		if (oldCustomerFile.exists()) {
			oldCustomerFile.delete();
		}
	}
}
