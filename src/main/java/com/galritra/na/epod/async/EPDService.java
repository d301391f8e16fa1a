/*
 * Runs background work that intents request, on a worker thread: it reads the service URL from the
 * app's manifest meta-data, then, by intent action, posts one BOL, posts every unsent BOL, checks
 * pending BOLs or deletes finished ones. Nothing runs without the URL, and an EPDException from a
 * task is only printed.
 */
package com.galritra.na.epod.async;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.data.EPDDbHelper;

public class EPDService extends IntentService {

	public static final String ACTION_POST_ONE = "post_one";
	public static final String ACTION_POST_ALL_PENDING = "post_all";
	public static final String ACTION_CHECK = "check";
	public static final String ACTION_DELETE = "delete";
	public static final String BOL_ID = "bol_id";
	
	public EPDService() {
		super("EPDService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();						
		// Every intent reads the URL, so check and delete, which never use it, are also skipped
		// while the meta-data entry is absent.
		String serviceUrl = getPostUrl();
		if(serviceUrl!=null){
			try{
				if(ACTION_POST_ONE.equals(action)){
					long bolId = Long.parseLong(intent.getStringExtra(BOL_ID));
					EPDUtil.log("post request from saving signature");			
					new EPDPostTask(this, bolId, serviceUrl).post();				
					
				}
				else if(ACTION_POST_ALL_PENDING.equals(action)){
					EPDDbHelper dbHelper = new EPDDbHelper(this);
					long[] bols = dbHelper.getIdOfUnsentBols();
					EPDUtil.log("post request from scheduler");
					// Unsent BOLs are posted one after another; an EPDException from one post ends
					// the loop, so the remaining BOLs wait for the next request.
					for(long bol : bols){
						new EPDPostTask(this, bol, serviceUrl).post();				
					}				
				}
				else if(ACTION_CHECK.equals(action)){
					new EPDCheckTask(this).checkPendingBols();
					EPDUtil.log("pending checking request from scheduler");
				}
				else if(ACTION_DELETE.equals(action)){
					new EPDDeleteTask(this).deleteFinishedBol();
					EPDUtil.log("delete request from scheduler");
				}
			}catch(EPDException ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Get the service URL from the application meta-data
	 * @return Service URL, or null if it could not be loaded
	 */
	private String getPostUrl(){
	    String TAG = "Service URL meta-data";
	    String url = null;
	    try {
	        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	        Bundle aBundle = ai.metaData;
	        // If the app has no meta-data bundle, this line throws NullPointerException, which is
	        // caught below so that null is returned.
	        url = aBundle.getString("com.galritra.na.epod.ServiceURL");		        
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
	    } catch (NullPointerException e) {
	        Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
	    }
		
		return url;
	}

}
