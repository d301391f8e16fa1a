/*
 * Shows the timestamps and origin and destination coordinates of one EPDBol read from the local
 * database through EPDDbHelper. onCreate loads the record named by the id argument, and onResume
 * reloads it by that id before filling the text views, so changes made elsewhere appear on return.
 * Tapping either location row starts EPDMap with that point's coordinates as intent extras. If a
 * read fails, a toast shows the error and an empty instance from EPDBol.createEmptyInstance stands
 * in for the record.
 */
package com.galritra.na.epod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

import java.text.ParseException;

public class EPDBolMoreDetailFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    
	    //fetch bol
	    Bundle extras = getArguments();
	    // The id arrives as a string and Long.valueOf parses it, throwing NumberFormatException
	    // for non-numeric text.
	    if (extras.containsKey(EPDUtil.INTENT_EXTRA_BOL_ID))
	    {
	    	String idStr = extras.getString(EPDUtil.INTENT_EXTRA_BOL_ID);
	    	//fetch the object
			mBol = fetchBol(Long.valueOf(idStr));
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_bol_more_detail, container, false);

		// The listener reads mBol when clicked, so it uses whatever record onResume loaded last.
		rootView.findViewById(R.id.bol_origin_loc).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//show the location				
				Intent intent = new Intent(getActivity(), EPDMap.class);
				Bundle bundle = new Bundle();
				// Longitude and latitude go under separate keys, which EPDMap reads back with
				// getDouble.
				bundle.putDouble(EPDUtil.INTENT_EXTRA_LONGITUDE, mBol.getOriginLongtitude());
				bundle.putDouble(EPDUtil.INTENT_EXTRA_LATITUDE, mBol.getOriginLatitude());
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});
		
		rootView.findViewById(R.id.bol_dest_loc).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//show the location				
				Intent intent = new Intent(getActivity(), EPDMap.class);
				Bundle bundle = new Bundle();
				bundle.putDouble(EPDUtil.INTENT_EXTRA_LONGITUDE, mBol.getDestLongtitude());
				bundle.putDouble(EPDUtil.INTENT_EXTRA_LATITUDE, mBol.getDestLatitude());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			//update the object and refresh the UI
			mBol = fetchBol(mBol.getId());
			
			// A timestamp that fails to parse throws ParseException and ends this block, so the
			// fields after it keep their earlier text.
			updateTextView(R.id.bol_created, EPDUtil.convertIso8601ToLocalDate(mBol.getCreatedTimeIso8601()));
			updateTextView(R.id.bol_updated, EPDUtil.convertIso8601ToLocalDate(mBol.getUpdatedTimeIso8601()));
			updateTextView(R.id.bol_driver_signed, EPDUtil.convertIso8601ToLocalDate(mBol.getDriverSignedTimeIso8601()));
			// Appending "" turns the double into its string form, for example 43.5 becomes "43.5".
			updateTextView(R.id.bol_origin_lat, mBol.getOriginLatitude() + "");
			updateTextView(R.id.bol_origin_long, mBol.getOriginLongtitude() + "");
			updateTextView(R.id.bol_customer_signed, EPDUtil.convertIso8601ToLocalDate(mBol.getCustomerSignedTimeIso8601()));
			updateTextView(R.id.bol_dest_lat, mBol.getDestLatitude() + "");
			updateTextView(R.id.bol_dest_long, mBol.getDestLongtitude() + "");
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * getView returns the root inflated in onCreateView, so this works only after that call;
	 * onResume runs after it.
	 */
	private void updateTextView(int id, String text)
	{
		// The content view for the fragment is the view inflated
		// from fragment_bol_more_detail.xml
		View fragmentRoot = getView();
		TextView v = (TextView) fragmentRoot.findViewById(id);
		v.setText(text);
	}
	
	/**
	 * Opens a new EPDDbHelper on each call. On EPDException the caller gets an empty instance
	 * rather than null.
	 */
	private EPDBol fetchBol(long bolId)
	{
		EPDDbHelper dbHelper = new EPDDbHelper(getActivity());
		EPDBol bol = null;
		try
		{
			//fetch the selected row
			bol = dbHelper.readBol(bolId);
		}
		catch (EPDException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessageStringId(), Toast.LENGTH_LONG).show();
			bol = EPDBol.createEmptyInstance();
		}
		return bol;
	}
	
	/**
	 * The record on screen, set in onCreate and replaced on each onResume.
	 */
	private EPDBol mBol;
}
