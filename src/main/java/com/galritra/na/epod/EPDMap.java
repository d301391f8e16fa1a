/*
 * Shows one point on a Google map, using the longitude and latitude extras from the starting
 * intent. The camera is moved to the point at zoom 15 and a marker is added there. If the
 * SupportMapFragment yields no map, the loc_info_box message is shown instead. The action bar's
 * home button navigates up, and the settings and help menu items open their activities.
 */
package com.galritra.na.epod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class EPDMap extends FragmentActivity
{
	private GoogleMap mMap;
	
	/**
	 * Filled in onCreate from the intent extras; getDouble returns 0.0 for a missing key.
	 */
	private double mLongitude, mLatitude;
	
	private TextView mMessage;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
		  super.onCreate(savedInstanceState);
		  
		  setContentView(R.layout.activity_location);
		  
		  //home button
		  getActionBar().setDisplayHomeAsUpEnabled(true);
		  
		  //fetch layout
		  mMessage = (TextView) findViewById(R.id.loc_info_box);
		  
		  //fetch arguments
		  Bundle bundle = getIntent().getExtras();
		  mLongitude = bundle.getDouble(EPDUtil.INTENT_EXTRA_LONGITUDE);
		  mLatitude = bundle.getDouble(EPDUtil.INTENT_EXTRA_LATITUDE);
		    
		  setUpMapIfNeeded();
	  }

	  /**
	   * Acts only while mMap is null, so the map is set up and the marker added at most once.
	   */
	  private void setUpMapIfNeeded() 
	  {
		// Do a null check to confirm that we have not already instantiated the map.

		 if (mMap == null) 
		 {
			 Fragment mapFrag = getSupportFragmentManager().findFragmentById(R.id.loc_map); 
			 // getMap may return null, and then the message box is made visible in place of the
			 // map.
			 mMap = ((SupportMapFragment)mapFrag).getMap(); 
			 // Check if we were successful in obtaining the map.
			 if (mMap != null) 
			 {
				 //hide info layout
				 mMessage.setVisibility(View.GONE);
				 //plotting maps
				 setMapLocation();
			 }
			 else
			 {
				 mMessage.setVisibility(View.VISIBLE);
			 }
		 }
	  }

	  /**
	   * Requires mMap to be non-null, which the caller checks. LatLng takes latitude first, so the
	   * two fields are swapped relative to the extras' order.
	   */
	  private void setMapLocation() 
	  { 
		  //settings
		  mMap.setMyLocationEnabled(false); //disable UI setting whenever use it
	
		  //add a marker
		  LatLng loc = new LatLng(mLatitude, mLongitude);
		  mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
		  mMap.addMarker(new MarkerOptions().position(loc));
	  }
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) 
	  {
		getMenuInflater().inflate(R.menu.bol, menu);
		return true;
	  }
	  
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) 
		{
			Intent intent;
			// Home returns at once. Settings and help start their activity, then fall through to
			// the base call like any other item.
			switch (item.getItemId())
			{
			case android.R.id.home:	//up button
				NavUtils.navigateUpFromSameTask(EPDMap.this);
				return true;
				
			case R.id.menu_settings:
				intent = new Intent(EPDMap.this, EPDPreferencesActivity.class);
				startActivity(intent);
				break;
				
			case R.id.menu_help:
				intent = new Intent(EPDMap.this, EPDHelpActivity.class);
				startActivity(intent);
				break;
				
			default: 
				break;
			}
			
			return super.onOptionsItemSelected(item);
		}
}
