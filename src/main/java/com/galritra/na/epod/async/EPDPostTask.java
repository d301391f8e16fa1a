package com.galritra.na.epod.async;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galritra.na.epod.EPDBolDetailActivity;
import com.galritra.na.epod.EPDBolListActivity;
import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;

/**
 * Posts one bol as a multipart form and marks it posted on HTTP 200. post() disconnects the single
 * connection, so each instance posts once.
 */
public class EPDPostTask {
	/**
	 * Asset name of the CA certificate installed for HTTPS on older releases.
	 */
	private static final String ENTRUST_CA_CERT = "entrust_ssl_ca.cer";

	/**
	 * Timeout connection [msec]
	 */
	private static final int CONNECTION_TIMEOUT_MILLISECONDS = 5 * 1000; // 5 sec

	private Context mContext;

	/**
	 * The BOL being posted
	 */
	private EPDBol mBol;

	private HttpURLConnection mUrlConnection;

	/**
	 * Constructor for single posting
	 * 
	 * @param ctx
	 * @param bolId
	 * @param url for posting
	 * @throws EPDException 
	 */
	EPDPostTask(Context ctx, long bolId, String url) throws EPDException {
		super();

		mContext = ctx;

		// Get the data
		EPDDbHelper db = new EPDDbHelper(mContext);
		// The bol is read once here, so post() does not see later database changes.
		mBol = db.readBol(bolId);

		try {
			URL urlServer = new URL(url);

			mUrlConnection = (HttpURLConnection) urlServer.openConnection();

			// Only below API 18 is the bundled CA installed. Newer releases use the system trust
			// store alone.
			if (url.toLowerCase().startsWith("https") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				installEntrustCA();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new EPDException(R.string.exception_urlconnection_failed);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EPDException(R.string.exception_urlconnection_failed);
		}
	}

	/**
	 * Configure URL Connection object
	 * 
	 * @throws IOException
	 */
	private void configureUrlConnection() throws IOException {
		// Only the connect timeout is set; reads keep the connection's default timeout.
		mUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
		mUrlConnection.setDoInput(true);
		mUrlConnection.setDoOutput(true);
		mUrlConnection.setUseCaches(false);
		mUrlConnection.setRequestMethod("POST");
		mUrlConnection.setRequestProperty("Connection", "Keep-Alive");
		// Must match EPDPostForm.BOUNDARY, which the form writes between parts.
		mUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
				+ EPDPostForm.BOUNDARY);
	}

	/**
	 * changePostStatus() Update the posted status of the post in the database Called if post has succeeded.
	 */
	private void changePostStatus() {
		// Update posted status of post in database

		EPDDbHelper db = new EPDDbHelper(mContext);
		// 2 when the customer has signed, otherwise 1. These match the codes in EPDPostResult, so
		// the != 0 check below always passes.
		int posted = 0;

		if (mBol.hasCustomerSigned()) {
			posted = EPDDbHelper.POSTED_CUSTOMER_SIGNATURE;
		} else {
			posted = EPDDbHelper.POSTED_DRIVER_SIGNATURE;
		}

		if (posted != 0) {
			ContentValues values = new ContentValues();
			values.put(EPDDbHelper.BO_POSTED, posted);
			db.updateBol(mBol.getId(), values);
		}
	}

	/**
	 * post() Create POST form for bol and send to the server
	 */
	public void post() {
		// Without a network nothing is sent, and the bol keeps its current posted value.
		if (!EPDUtil.isNetworkAvailable(mContext)) {
			EPDUtil.log("Network connection is not available");
			return;
		}

		EPDUtil.log("posting bol " + mBol.getBol());

		try {
			configureUrlConnection();
			EPDPostForm form = new EPDPostForm(mContext, mBol);

			OutputStream oStream = mUrlConnection.getOutputStream();
			form.sendForm(oStream);

			oStream.flush();
			oStream.close();

			// This completes the request and blocks until the server replies.
			int serverResponseCode = mUrlConnection.getResponseCode();

			// Only 200 counts as success. Any other code leaves the posted column unchanged.
			if (serverResponseCode == 200) {
				StringBuilder sb = new StringBuilder();

				int c;
				// The body is read one char at a time using the platform default charset.
				InputStreamReader in = new InputStreamReader(mUrlConnection.getInputStream());
				while ((c = in.read()) > -1) {
					sb.append((char) c);
				}

				in.close();

				String serverResponseMessage = sb.toString();
				EPDUtil.log("response code: " + serverResponseCode);
				EPDUtil.log("received post result: " + serverResponseMessage);

				// update post status in sqlite
				changePostStatus();
				sendNotification();
			} else {
				StringBuilder sb = new StringBuilder();

				int c;
				// There is no error stream when the server sends no body with its code.
				InputStream errorStream = mUrlConnection.getErrorStream();
				if (errorStream != null) {
					InputStreamReader in = new InputStreamReader(errorStream);
					while ((c = in.read()) > -1) {
						sb.append((char) c);
					}

					in.close();
				}

				String serverResponseMessage = sb.toString();
				EPDUtil.log("Error with response code: " + serverResponseCode);
				EPDUtil.log("Error with received post result: " + serverResponseMessage);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (EPDException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so this connection cannot be reused by a second post().
			if (mUrlConnection != null) {
				mUrlConnection.disconnect();
			}
		}
	}

	/**
	 * The text depends on whether the customer has signed. The id used below gives each bol its
	 * own notification.
	 */
	private void sendNotification() {
		// Always Overwrite any previous notification

		// Prepare the intent for the BOL detail
		Intent in = new Intent(mContext, EPDBolDetailActivity.class);
		// The id is sent as a string extra, so the receiver has to read it with getStringExtra.
		in.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, "" + mBol.getId());

		// Then use the task stack builder for real task switching from the notification (it is actually this support class
		// that allows up navigation for notifications
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		// Add the parent stack of the BOL list activity
		stackBuilder.addParentStack(EPDBolListActivity.class);
		// Add the next intent, the BOL Detail one and make sure to stack them on top of each other
		stackBuilder.addNextIntent(in);
		// Create the pending intent for the notification to use through the Task Stack Builder Manager.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		// Use a notification builder to build up that notification and add this intent to it.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);

		String title = mContext.getString(R.string.w_BOL);
		String content = mContext.getString(R.string.notification_orig_submitted);
		if (mBol.hasCustomerSigned()) {
			content = mContext.getString(R.string.notification_dest_submitted);
		}

		nb.setSmallIcon(android.R.drawable.ic_menu_send).setContentTitle(title + " " + mBol.getBol())
				.setContentText(content).setContentIntent(contentIntent);

		// Get ready to fire the notification
		// Always Overwrite any previous notification with a certain ID - make it based on BOL ID
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Casting the long id to int wraps ids above Integer.MAX_VALUE.
		nm.notify((int) mBol.getId(), nb.build()); // Pass in the BOL id and the notification object
	}

	/**
	 * installEntrustCA()
	 * 
	 * This method installs the bundled CA certificate for the HTTPS connection.
	 */
	private void installEntrustCA() {
		InputStream caFile = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			caFile = mContext.getAssets().open(ENTRUST_CA_CERT);
			InputStream caInput = new BufferedInputStream(caFile);
			Certificate ca = cf.generateCertificate(caInput);

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with nulls creates an empty keystore, so the bundled CA becomes the only
			// trusted root for this connection.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is sent. A null random source uses the
			// default.
			context.init(null, tmf.getTrustManagers(), null);

			((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(context.getSocketFactory());

		} catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException
				| IOException e) {
			// Any failure is only logged, and the connection keeps its default socket factory.
			e.printStackTrace();

		} finally {
			if (caFile != null) {
				try {
					caFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
