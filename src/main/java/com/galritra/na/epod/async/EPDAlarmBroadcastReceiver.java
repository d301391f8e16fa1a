package com.galritra.na.epod.async;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;

/**
 * Receives the repeating alarms scheduled by setAlarm and forwards each one to EPDService as an
 * action string.
 */
public class EPDAlarmBroadcastReceiver extends BroadcastReceiver {
	// Alarm types, also used as request codes of the pending intents
	private static final int REQUEST_POST = 1;
	/**
	 * Each alarm type needs its own request code. Pending intents that differ only in extras count
	 * as the same one, so a shared code would let FLAG_CANCEL_CURRENT replace another alarm.
	 */
	private static final int REQUEST_DELETE = 2;
	private static final int REQUEST_CHECK = 3;

	// Schedules the repeating alarms for posting, checking and deleting
	public static void setAlarm(Context ctx) {
		EPDUtil.log("setAlarm for scheduler");

		// get system service alarm and prepare default shared preference
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Load shared preference for post interval
		String key = ctx.getString(R.string.prefkey_interval_post);
		String defaultValue = ctx.getString(R.string.interval_post_default);
		// Stored as a string of seconds. A non-numeric value throws NumberFormatException out of
		// setAlarm, and 0 or less disables this alarm. Example: 300 becomes 300000 ms.
		long alarmPeriod = Long.parseLong(settings.getString(key, defaultValue));

		// Only schedule when the period is larger than zero
		if (alarmPeriod > 0) {
			// Convert the interval in (second) to the alarm unit (millisecond)
			alarmPeriod = alarmPeriod * 1000;
			// Intent for packaging intent filter (posting)
			Intent in = new Intent(ctx, EPDAlarmBroadcastReceiver.class);
			in.putExtra(EPDUtil.INTENT_EXTRA_ALARM_TYPE, REQUEST_POST);
			// create a pending intent for repeating alarm functionality.
			PendingIntent pintent = PendingIntent.getBroadcast(ctx, REQUEST_POST, in,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Set the timer and send these jobs through pending intent
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, alarmPeriod, alarmPeriod, pintent);
		}

		// Load shared preference for checking pending interval
		key = ctx.getString(R.string.prefkey_pending_check);
		defaultValue = ctx.getString(R.string.interval_pending_check_default);
		// EPDCheckTask reads this same key as its pending threshold, so one value is both the
		// check period and the age limit.
		alarmPeriod = Long.parseLong(settings.getString(key, defaultValue));

		// Only schedule when the period is larger than zero
		if (alarmPeriod > 0) {
			// Convert the interval in (second) to the alarm unit (millisecond)
			alarmPeriod = alarmPeriod * 1000;
			// Intent for packaging intent filter (checking)
			Intent in = new Intent(ctx, EPDAlarmBroadcastReceiver.class);
			in.putExtra(EPDUtil.INTENT_EXTRA_ALARM_TYPE, REQUEST_CHECK);

			// the pending intent for repeating the checking job
			PendingIntent pintent = PendingIntent.getBroadcast(ctx, REQUEST_CHECK, in,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Set the timer and send these jobs through pending intent
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, alarmPeriod, alarmPeriod, pintent);
		}

		// Load shared preference for checking deleting interval
		key = ctx.getString(R.string.prefkey_interval_delete);
		defaultValue = ctx.getString(R.string.keep_days_default);
		// Like the other two intervals, this value is treated as seconds. EPDDeleteTask passes the
		// same preference to getIdOfFinishedBols.
		alarmPeriod = Long.parseLong(settings.getString(key, defaultValue));

		// Only schedule when the period is larger than zero
		if (alarmPeriod > 0) {
			// Convert the interval in (second) to the alarm unit (millisecond)
			alarmPeriod = alarmPeriod * 1000;
			// Intent for packaging intent filter (deleting)
			Intent in = new Intent(ctx, EPDAlarmBroadcastReceiver.class);
			in.putExtra(EPDUtil.INTENT_EXTRA_ALARM_TYPE, REQUEST_DELETE);
			// the pending intent for repeating the deleting job
			PendingIntent pintent = PendingIntent.getBroadcast(ctx, REQUEST_DELETE, in,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Set the timer and send these jobs through pending intent
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, alarmPeriod, alarmPeriod, pintent);
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A missing extra reads as -1 and falls to the default branch, which logs and starts no
		// service.
		int alarm_type = intent.getIntExtra(EPDUtil.INTENT_EXTRA_ALARM_TYPE, -1);

		// prepare the specific service type for each request
		Intent in = new Intent(ctx, EPDService.class);
		// The action strings must match the ones EPDService handles.
		switch (alarm_type) {
		case REQUEST_POST:
			EPDUtil.log("received alarm for posting");
			// in the posting case the service is triggering the event
			in.setAction(EPDService.ACTION_POST_ALL_PENDING);
			break;

		case REQUEST_DELETE:
			EPDUtil.log("received alarm for deleting ");
			// ask the service to delete finished bols
			in.setAction(EPDService.ACTION_DELETE);
			break;

		case REQUEST_CHECK:
			EPDUtil.log("received alarm for checking");
			// ask the service to check for pending bols
			in.setAction(EPDService.ACTION_CHECK);
			break;

		default:
			EPDUtil.log("received alarm for unknown " + alarm_type);
			return;
		}
		// Start the service when any action is received (above cases).
		ctx.startService(in);
	}
}
