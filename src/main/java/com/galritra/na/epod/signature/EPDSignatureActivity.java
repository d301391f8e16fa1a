/*
 * Captures a driver or customer signature for one BOL, saves it as an app-private PNG file and
 * records the signer's name, time and, when known, location on the BOL row. onCreate reads the
 * signature type, modification code, comment and BOL id from the starting intent, loads the BOL,
 * offers location settings when both GPS and network providers are off, and connects a Google Play
 * services location client. When Done is pressed with a name and a valid signature,
 * markBolAsSigned picks columns by signature type, writes the PNG, updates the database and asks
 * EPDService to post this BOL. Location is read only if the client happens to be connected; the
 * client is disconnected in onDestroy.
 */
package com.galritra.na.epod.signature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;
import com.galritra.na.epod.async.EPDService;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * EPDSignature Activity take user's signature input and store it as a PNG image file.
 * 
 */
public class EPDSignatureActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

	/**
	 * Signature types from the signature-type extra; each selects its own name, signed flag, time,
	 * location columns and signature file name.
	 */
	public static final int DRIVER = 1;
	public static final int CUSTOMER = 2;

	//location
	private GoogleApiClient mLocationClient;

	private EPDBol mBol;

	/**
	 * PNG is lossless, so Bitmap.compress ignores this quality value.
	 */
	private static final int PNG_QUALITY = 80;

	// UI reference
	private TextView mName;
	private EPDSignatureView mSignatureView;
	
	/**
	 * These come from the comment screen and are written only for customer signatures whose code
	 * is above 0.
	 */
	private int mModificationCode;
	private String mComment;
	private int mSignatureType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		mName = (TextView) findViewById(R.id.sig_name);
		mSignatureView = (EPDSignatureView) findViewById(R.id.sig_png);

		findViewById(R.id.sig_clear).setOnClickListener(this);
		findViewById(R.id.sig_done).setOnClickListener(this);

		Intent signatureIntent = getIntent();
		// Defaults are code 0, which stores no modification, and the DRIVER type.
		mModificationCode = signatureIntent.getIntExtra(EPDUtil.INTENT_EXTRA_MODIFICATION_CODE, 0);
		mComment = signatureIntent.getStringExtra(EPDUtil.INTENT_EXTRA_COMMENT);
		mSignatureType = signatureIntent.getIntExtra(EPDUtil.INTENT_EXTRA_SIGNATURE_TYPE, DRIVER);
		long bolId = signatureIntent.getLongExtra(EPDUtil.INTENT_EXTRA_BOL_ID, EPDBol.NEW_BOL);
		// Only the driver name is prefilled, from preferences; for a customer the name field is
		// left as laid out.
		if(mSignatureType == DRIVER) {
			mName.setText(getDriverNameFromPreference());
		}
		// load BOL
		EPDDbHelper dbHelper = new EPDDbHelper(this);
		try {
			mBol = dbHelper.readBol(bolId);
		} catch (EPDException e) {
			e.printStackTrace();
		}
		// A BOL that cannot be read closes the screen, as it has nothing to sign.
		if (mBol == null) {
			// finish() does not end onCreate, so the location check and client setup below still
			// run.
			finish();
		}

		checkLocationService();

		// get current location
		mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		// connect() is asynchronous; until it completes isConnected is false and markBolAsSigned
		// stores no coordinates.
		mLocationClient.connect();
	}

	/**
	 * Turns on the view's drawing cache and compresses that bitmap into an app-private file named
	 * fileName, replacing any file of that name; an IOException is rethrown as EPDException with
	 * the save-signature message.
	 */
	private void saveSignatureAsPng(String fileName) throws EPDException {

		mSignatureView.setDrawingCacheEnabled(true);
		Bitmap signature = mSignatureView.getDrawingCache();
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(fileName, MODE_PRIVATE);
			signature.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, fos);

			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new EPDException(R.string.exception_save_signature);
		} finally {
			// Closes the file when flush or close failed; closing it again is harmless.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * "tmp" is the file name only when the type is neither DRIVER nor CUSTOMER.
	 */
	private void markBolAsSigned() throws EPDException {

		ContentValues newContent = new ContentValues();
		Calendar cal = Calendar.getInstance();
		String signatureFileName = "tmp";
		String name = mName.getText().toString();

		Location currentLocation = null;

		// getLastLocation may return null even when connected, and then no coordinates are stored.
		if(mLocationClient!=null && mLocationClient.isConnected()) {
			currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		}


		switch (mSignatureType) {
		case DRIVER: 
			mBol.setDriverSigned(true);
			signatureFileName = mBol.getDriverSignatureFileName();
			newContent.put(EPDDbHelper.BO_DRIVER_NAME, name);
			newContent.put(EPDDbHelper.BO_DRIVER_SIGNED, EPDDbHelper.SQLITE_TRUE);
			// The time is the device's current time, formatted by EPDUtil.getIso8601String.
			newContent.put(EPDDbHelper.BO_DRIVER_SIGNED_TIME, EPDUtil.getIso8601String(cal));
			if( currentLocation!=null ) {
				newContent.put(EPDDbHelper.BO_ORIGIN_LATITUDE, currentLocation.getLatitude());
				// A driver signature fills the origin coordinates, a customer signature the
				// destination ones.
				newContent.put(EPDDbHelper.BO_ORIGIN_LONGTITUDE, currentLocation.getLongitude());
			}
			break;
		case CUSTOMER:
			mBol.setCustomerSigned(true);
			signatureFileName = mBol.getCustomerSignatureFileName();
			newContent.put(EPDDbHelper.BO_CUSTOMER_NAME, name);
			newContent.put(EPDDbHelper.BO_CUSTOMER_SIGNED, EPDDbHelper.SQLITE_TRUE);
			newContent.put(EPDDbHelper.BO_CUSTOMER_SIGNED_TIME, EPDUtil.getIso8601String(cal));
			if( currentLocation!=null ) {
				newContent.put(EPDDbHelper.BO_DST_LATITUDE, currentLocation.getLatitude());
				newContent.put(EPDDbHelper.BO_DST_LONGTITUDE, currentLocation.getLongitude());
			}
			// Code 0 means no modification, so neither code nor comment is written and the row
			// keeps whatever it already holds.
			if( mModificationCode > 0 ) {
				newContent.put(EPDDbHelper.BO_MODIFICATION_CODE, mModificationCode);
				newContent.put(EPDDbHelper.BO_MODIFICATION_COMMENT, mComment);
			}
			break;
		}		
		// The PNG is written before the database, so a failed save throws before the row is marked
		// signed or the post service starts.
		saveSignatureAsPng(signatureFileName);

		EPDDbHelper dbHelper = new EPDDbHelper(this.getApplicationContext());
		dbHelper.updateBol(mBol.getId(), newContent);
		
		Intent serviceIntent = new Intent(this.getApplicationContext(), EPDService.class);
		serviceIntent.setAction(EPDService.ACTION_POST_ONE);
		// The service receives the BOL id as a string extra.
		serviceIntent.putExtra(EPDService.BOL_ID, String.valueOf(mBol.getId()));
		startService(serviceIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mLocationClient!=null) {
			mLocationClient.disconnect();
		}
	}

	/**
	 * Location is only read on demand in markBolAsSigned, so nothing happens on connect; a
	 * suspended or failed connection just means no coordinates are stored.
	 */
	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int cause) {


	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {


	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();

		if (btnId == R.id.sig_clear) {
			// clear current signature
			mSignatureView.clearSignature();
		} else if (btnId == R.id.sig_done) {
			// done
			try {
				String name = mName.getText().toString();
				// Both the name and the signature are checked first; either failure shows a toast
				// and keeps the screen open.
				if(name==null || name.trim().length()==0) {
					Toast.makeText(this, R.string.msg_empty_name, Toast.LENGTH_SHORT).show();
				} else if (!mSignatureView.isSignatureValid()) {
					Toast.makeText(this, R.string.msg_invalid_signature, Toast.LENGTH_SHORT).show();
				} else {
					markBolAsSigned();
					// Only reached after success; an EPDException is printed and the screen stays
					// open, so the user can press Done again.
					finish();
				}
			} catch (EPDException e) {
				e.printStackTrace();
			}
		}

	}
	
	private String getDriverNameFromPreference() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns an empty string when no driver name is saved, which Done then rejects as blank.
		return settings.getString(getString(R.string.prefkey_driver_name), "");
	}

	private void checkLocationService() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// Settings opens the system location settings; Cancel just dismisses the dialog, and
		// signing then goes ahead without location.
		if( !gpsOn && !networkOn ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog locationServiceAlert = builder.setTitle(R.string.label_no_location_service_title)
									.setMessage(R.string.label_no_location_service_msg)
									.setPositiveButton(R.string.w_Settings, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// start setting activity for GPS
											startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
										}
									})
									.setNegativeButton(R.string.w_Cancel, null)
									.create();
			locationServiceAlert.show();
		}
	}
}
