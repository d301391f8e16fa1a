package com.galritra.na.epod;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Constants and utility functions
 * 
 */
public class EPDUtil {
	
	public static final String LOG_TAG = "ePod";
	
	/**
	 * A compile-time false, so log() never writes anything until this is changed.
	 */
	public static final boolean DEBUG = false;
	
	public static void log(String msg)
	{
		if (DEBUG)
		{
			Log.d(LOG_TAG, msg);
		}
	}
	
	private static final String PKG = "com.galritra.na.epod";
	
	public static final String INTENT_EXTRA_BOL_ID = PKG + ".bol_id";
	public static final String INTENT_EXTRA_SIGNATURE_TYPE = PKG + ".signature_type";
	public static final String INTENT_EXTRA_AGREEMENT_URL = PKG + ".agreement_url";
	public static final String INTENT_EXTRA_ALARM_TYPE = PKG + ".alarm_type";
	public static final String INTENT_EXTRA_MODIFICATION_CODE = PKG + ".modification_code";
	public static final String INTENT_EXTRA_COMMENT = PKG + ".comment";
	/**
	 * The misspelling is part of the key; sender and receiver both use this constant.
	 */
	public static final String INTENT_EXTRA_LONGITUDE = PKG + ".longtitude";
	public static final String INTENT_EXTRA_LATITUDE = PKG + ".latitude";
	
	public static final String DEVICE_ID = "device_id";
	public static final String DRIVER_EMAIL = "driver_email";
	public static final String DRIVER_PHONE = "driver_phone";
	public static final String APP_VERSION = "version";
	
	public static final String MODIFICATION_CODE_DESC = "modification_code_description";
	/**
	 * Read once when the class loads, for example "en_US"; a later change of locale does not
	 * update the asset paths below. The assets need a folder for each locale name.
	 */
	public static String prefix = Locale.getDefault().toString();	//grab current language settings
	
	public static String DRIVER_AGREEMENT = "file:///android_asset/content/" + prefix + "/driver_agreement.html";
	public static String CUSTOMER_AGREEMENT = "file:///android_asset/content/" + prefix + "/customer_agreement.html";
	public static String HELP = "file:///android_asset/content/" + prefix + "/help.html";
	
	/**
	 * Retrieve the standardized ISO 8601 date string.
	 * 
	 * @param calendar
	 * @return the formatted date string
	 */
	public static String getIso8601String(Calendar calendar)
	{
		// Written in the device's default time zone, with the offset in numeric form such as
		// "-0500".
		return ISO8601.format(calendar.getTime());
	}
	
	/**
	 * Convert the ISO 8601 standardized date string into local date string.
	 * 
	 * @param iso8601
	 * @return the local date string
	 */
	public static String convertIso8601ToLocalDate(String iso8601) throws ParseException
	{
		// Throws ParseException unless the input matches the ISO8601 pattern exactly.
		Date date = ISO8601.parse(iso8601);
		return LOCAL_DATE.format(date);
	}
	
	public static long getUnixEpochInSeconds(String iso8601Str) throws ParseException
	{
		Date date = ISO8601.parse(iso8601Str);
		// Integer division truncates, so 1500 ms becomes 1 s.
		return date.getTime() / 1000; //convert from milliseconds to seconds
	}
	
    /**
     * Check whether the internet is available at this moment.
     * 
     * @param ctx
     * @return true if network is available; otherwise, false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
            ConnectivityManager connectivityManager 
                  = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo() is null when no network is active, which counts as
            // unavailable.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	/**
	 * The device ID should be unique and stable across software system upgrade
	 * 
	 * @param context
	 * @return the device ID, or an empty string if none is available
	 */
	public static String getDeviceId(Context context)
	{
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();
		// Callers get an empty string rather than null when no id is available.
		if (null == deviceId) deviceId = ""; //should not happen though...
		return deviceId;
	}
	
	/**
	 * Date formats are not synchronized. If multiple threads access a format
	 * concurrently, it must be synchronized externally.
	 */
	private static final DateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Uses the default locale for month names and a 24-hour clock.
	 */
	private static final DateFormat LOCAL_DATE = new SimpleDateFormat("MMM d, yyyy 'at' HH:mm");
}
