/*
 * Renders each EPDBol in a list as a row showing its number prefixed with "#", its ship name and
 * its branch. It also sets a status background and white or black text colours on three status
 * labels, chosen from the record's posted and signed flags. getView reuses a recycled row when the
 * list passes one and inflates listrow_bol only when it does not.
 */
package com.galritra.na.epod;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galritra.na.epod.data.EPDBol;

/**
 * This adapter is used to convert data into view.
 * 
 */
public class EPDBolListAdapter extends ArrayAdapter<EPDBol>
{
	/**
	 * ArrayAdapter keeps the array, and getItem reads from it by position. The resource id goes
	 * only to the base class, because getView inflates listrow_bol itself.
	 */
	public EPDBolListAdapter(Context context, int resource, EPDBol[] objects) 
	{
		super(context, resource, objects);
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 		
		// convertView is a row returned earlier that the list is recycling. Every text and colour
		// below is reset on each call, so nothing from the row's previous item survives.
		View rowItemView = convertView; 
	    if (rowItemView == null) 
	    { 
	    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        // attachToRoot is false because the list adds the row itself; parent only supplies the
	        // layout params.
	        rowItemView = inflater.inflate(R.layout.listrow_bol, parent, false);
	    } 
	    
	    TextView rowBol = (TextView) rowItemView.findViewById(R.id.row_bol);
	    TextView rowShipTo = (TextView) rowItemView.findViewById(R.id.row_ship_to);
	    TextView rowShipFrom = (TextView) rowItemView.findViewById(R.id.row_ship_from);
	    
	    EPDBol bol = getItem(position);
	    rowBol.setText("#" + bol.getBol());
		rowShipTo.setText(bol.getShipName());
		rowShipFrom.setText(bol.getBranch());
		
		//adjust icon based on the status;
		View statusView = rowItemView.findViewById(R.id.row_status);
		TextView statusNew = (TextView)rowItemView.findViewById(R.id.row_status_new);
		TextView statusOrigin = (TextView)rowItemView.findViewById(R.id.row_status_origin);
		TextView statusDest = (TextView)rowItemView.findViewById(R.id.row_status_dest);
		// Posted flags are checked before signed flags, so a posted customer signature wins
		// whatever else is set. Example: customer posted gives dst_sent with all three labels
		// white.
		if (bol.isCustomerSignaturePosted()) //final signature has been posted
		{
			statusView.setBackgroundResource(R.drawable.img_status_dst_sent);
			statusNew.setTextColor(Color.WHITE);
			statusOrigin.setTextColor(Color.WHITE);
			statusDest.setTextColor(Color.WHITE);
		}
		else if (bol.isDriverSignaturePosted())	//origin signature has been posted
		{
			// Driver signature posted: the origin label is white in both cases, and a customer
			// signature only changes the background to dst_signed.
			if (bol.hasCustomerSigned())
			{
				statusView.setBackgroundResource(R.drawable.img_status_dst_signed);
				statusNew.setTextColor(Color.WHITE);
				statusOrigin.setTextColor(Color.WHITE);
				statusDest.setTextColor(Color.BLACK);
			}
			else
			{
				statusView.setBackgroundResource(R.drawable.img_status_origin_sent);
				statusNew.setTextColor(Color.WHITE);
				statusOrigin.setTextColor(Color.WHITE);
				statusDest.setTextColor(Color.BLACK);
			}
		}
		else	//not posted yet
		{
			// Nothing posted yet but the customer has signed, so the destination image is shown
			// while the origin and destination labels stay black.
			if (bol.hasCustomerSigned()) //origin pending and destination signed, tricky...
			{
				statusView.setBackgroundResource(R.drawable.img_status_origin_pending_dst_signed);
				statusNew.setTextColor(Color.WHITE);
				statusOrigin.setTextColor(Color.BLACK);
				statusDest.setTextColor(Color.BLACK);
			}
			else
			{
				// Neither signature posted nor customer-signed: the background depends only on the
				// driver's signature, and the label colours match in both branches.
				if (bol.hasDriverSigned()) //signed, but not posted
				{
					statusView.setBackgroundResource(R.drawable.img_status_origin_signed);
					statusNew.setTextColor(Color.WHITE);
					statusOrigin.setTextColor(Color.BLACK);
					statusDest.setTextColor(Color.BLACK);
				}
				else //not signed nor posted yet
				{
					statusView.setBackgroundResource(R.drawable.img_status_unsigned);
					statusNew.setTextColor(Color.WHITE);
					statusOrigin.setTextColor(Color.BLACK);
					statusDest.setTextColor(Color.BLACK);
				}
			}
		}

	    
	    return rowItemView;      
	}

	/**
	 * Delegates the varargs addAll straight to ArrayAdapter.
	 */
	@Override 
	public void addAll(EPDBol... items) 
	{
		super.addAll(items);
	}
}
