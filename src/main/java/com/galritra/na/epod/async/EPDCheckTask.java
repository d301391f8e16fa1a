package com.galritra.na.epod.async;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galritra.na.epod.EPDBolListActivity;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;
import com.galritra.na.epod.data.EPDDbHelper;

/**
 * EPD Checking task class
 * 
 */
public class EPDCheckTask {
	/**
	 * The pending time threshold in seconds
	 */
	private long mPendingSeconds;

	/**
	 * The number of bols with pending posts
	 */
	private int mPendingBolCount;

	/**
	 * The application context
	 */
	private Context mContext;

	/**
	 * Constructor
	 * 
	 * @param context The application context for this task
	 */
	EPDCheckTask(Context context) {
		super();
		mContext = context;
	}

	/**
	 * A missing key gives -1, which skips the check entirely. A non-numeric value throws
	 * NumberFormatException.
	 */
	public void checkPendingBols() {
		// Load the shared preference for pending checking interval
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String key = mContext.getString(R.string.prefkey_pending_check);
		mPendingSeconds = Long.parseLong(settings.getString(key, "-1"));

		if (mPendingSeconds > 0) {
			// only check when the pending time period is larger than zero
			EPDDbHelper database = new EPDDbHelper(mContext);
			// The threshold is passed in seconds; the helper decides which bols count as pending.
			long[] bolIds = database.getIdOfPendingBols(mPendingSeconds);
			// Read the list of ids and get the count
			mPendingBolCount = bolIds.length;
			EPDUtil.log("pending checking: " + mPendingBolCount + " pending seconds " + mPendingSeconds);
			// Only when we have a count of pending bols > 0 we send out notifications
			if (mPendingBolCount > 0) {
				sendNotification();
			}
		}
	}

	/**
	 * Notifies the user that bols have been pending for longer than the threshold
	 */
	private void sendNotification() {
		// Intent for showing the BOL List when clicking the notification
		Intent in = new Intent(mContext, EPDBolListActivity.class);
		// Pending intent for stack build
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		// Add the parent stack of the BOL list activity
		stackBuilder.addParentStack(EPDBolListActivity.class);
		// Add the next intent, the BOL list
		stackBuilder.addNextIntent(in);
		// create the pending intent by merging previous two
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		// Prepare the notification content
		NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
		String content = mContext.getString(R.string.notification_pending);
		// The title pattern is loaded from the xml file
		String title = mContext.getString(R.string.notification_pending_title);
		// The title resource is a format pattern filled with the count; for example, 3 pending
		// bols put 3 into the placeholder.
		title = String.format(title, mPendingBolCount);

		// Set the content within the builder
		nb.setSmallIcon(android.R.drawable.ic_menu_send).setContentTitle(title).setContentText(content)
				.setContentIntent(contentIntent);
		
		
		
		// Get ready to fire the notification
		// Always Overwrite any previous notification
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 0 means each new result replaces the last pending notification rather than
		// adding another.
		nm.notify(0, nb.build()); // Pass in the chosen id [0] and the notification object(id) over
	}
}
