/*
 * Builds a multipart/form-data request body for one BOL and writes it to a stream the caller
 * supplies. sendForm writes the parts in a fixed order through writeFormField: the passphrase,
 * then the BOL as JSON with device, driver contact, app version and the modification code's
 * category text added, then the driver signature PNG, and the customer signature PNG only when the
 * BOL reports a customer signature. Signature parts are streamed from app-private files through
 * sendFile. The request's Content-Type header must name the same BOUNDARY, and sendForm neither
 * flushes nor closes the stream.
 */
package com.galritra.na.epod.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;
import com.galritra.na.epod.data.EPDBol;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EPDPostForm {
	/**
	 * The name value is what each part puts in its Content-Disposition name attribute.
	 */
	public enum FIELD {
		PASSPHRASE("passphrase"),

		BOL("bol"),

		DRIVER_SIGNATURE("sig_d"), CUSTOMER_SIGNATURE("sig_c");

		final String name;

		FIELD(String fieldName) {
			name = fieldName;
		}
	}

	/**
	 * CRLF ends every header line and every part body, as multipart framing requires.
	 */
	static final String LINE_END = "\r\n";
	static final String DOUBLE_HYPHEN = "--";
	/**
	 * Each delimiter line is DOUBLE_HYPHEN followed by this value.
	 */
	static final String BOUNDARY = "--MultipartFormBoundaryForEpodProject2298--";
	/**
	 * Upper bound of 1 MiB on a single read chunk in sendFile.
	 */
	static final int MAX_BUFFER = 1024 * 1024;
	static final String PASSPHRASE = "YOUR_PASSPHRASE";

	private Context mContext;

	private EPDBol mBol;

	EPDPostForm(Context ctx, EPDBol bol) throws EPDException {
		mContext = ctx;
		mBol = bol;

	}

	/**
	 * Copies the named file from the app's private files directory in chunks sized by available()
	 * and capped at MAX_BUFFER. The loop ends when read returns 0 or -1, so an empty file writes
	 * no bytes, and the input is closed even when a write fails.
	 */
	private void sendFile(String fileName, DataOutputStream oStream) throws IOException {
		FileInputStream fi = mContext.openFileInput(fileName);

		try {
			int bytesAvailable = fi.available();
			int bufferSize = Math.min(bytesAvailable, MAX_BUFFER);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = fi.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				oStream.write(buffer, 0, bytesRead);
				bytesAvailable = fi.available();
				bufferSize = Math.min(bytesAvailable, MAX_BUFFER);
				bytesRead = fi.read(buffer, 0, bufferSize);
			}
		} finally {
			fi.close();
		}
	}

	/**
	 * Writes one part as a delimiter line, headers, a blank line and the body, followed by a CRLF
	 * that separates the body from the next delimiter.
	 */
	private void writeFormField(FIELD form, DataOutputStream oStream) throws IOException, JSONException {
		oStream.writeBytes(DOUBLE_HYPHEN + BOUNDARY + LINE_END);

		switch (form) {
		case PASSPHRASE:
			oStream.writeBytes("Content-Disposition: form-data; name=\"" + form.name + "\"");
			oStream.writeBytes(LINE_END);
			oStream.writeBytes(LINE_END);
			oStream.writeBytes(PASSPHRASE);
			break;

		case BOL:
			oStream.writeBytes("Content-Disposition: form-data; name=\"" + form.name + "\"");
			oStream.writeBytes(LINE_END);
			oStream.writeBytes(LINE_END);

			// Driver contact preferences that are not set are sent as empty strings.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			String key = mContext.getString(R.string.prefkey_driver_email);
			String driverEmail = settings.getString(key, "");
			key = mContext.getString(R.string.prefkey_driver_phone);
			String driverPhone = settings.getString(key, "");
			
			JSONObject bolData = mBol.toJSON();
			bolData.put(EPDUtil.DEVICE_ID, EPDUtil.getDeviceId(mContext));
			bolData.put(EPDUtil.DRIVER_EMAIL, driverEmail);
			bolData.put(EPDUtil.DRIVER_PHONE, driverPhone);
			bolData.put(EPDUtil.APP_VERSION, getAppVersionName());
			
			// The BOL's modification code is the index into the comment category array, so code 0
			// picks its first entry.
			String[] commentCategories = mContext.getResources()
					.getStringArray(R.array.comment_category);
			bolData.put(EPDUtil.MODIFICATION_CODE_DESC, commentCategories[mBol
					.getModificationCode()]);
			
			EPDUtil.log("Sending JSON Data: " + bolData.toString());
			oStream.writeBytes(bolData.toString());
			break;

		case DRIVER_SIGNATURE:
		case CUSTOMER_SIGNATURE:
			// The same name goes into the filename attribute and is used to open the local file.
			String fileName = getSignatureFileName(form);
			oStream.writeBytes("Content-Disposition: form-data; name=\"" + form.name + "\"; filename=\"" + fileName
					+ "\"");
			oStream.writeBytes(LINE_END);
			oStream.writeBytes("Content-Type: image/png");
			oStream.writeBytes(LINE_END);
			oStream.writeBytes(LINE_END);
			sendFile(fileName, oStream);
			break;
		}

		oStream.writeBytes(LINE_END);
	}

	public void sendForm(OutputStream os) throws IOException, JSONException {
		DataOutputStream oStream = new DataOutputStream(os);

		writeFormField(FIELD.PASSPHRASE, oStream);
		writeFormField(FIELD.BOL, oStream);
		writeFormField(FIELD.DRIVER_SIGNATURE, oStream);

		// The driver signature part is always sent; the customer part only follows a customer
		// signature.
		if (mBol.hasCustomerSigned()) {
			writeFormField(FIELD.CUSTOMER_SIGNATURE, oStream);
		}
		// The closing delimiter adds a trailing "--" after the boundary to end the body.
		oStream.writeBytes(DOUBLE_HYPHEN + BOUNDARY + DOUBLE_HYPHEN + LINE_END);
	}
	
	/**
	 * Returns null for any non-signature field; it is only called for the two signature cases.
	 */
	private String getSignatureFileName(FIELD form) {
		String fileName = null;
		
		switch (form) {
		case DRIVER_SIGNATURE:
			fileName = mBol.getDriverSignatureFileName();
			break;
		case CUSTOMER_SIGNATURE:
			 fileName = mBol.getCustomerSignatureFileName();
			break;
		}
		
		return fileName;
	}
	
	/**
	 * Returns the version name of the app.
	 * @return version name as string, or an empty string if it cannot be found
	 */
	private String getAppVersionName() {
		
		String versionName = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
}
