/*
 * Shows one bill of lading (BOL) read from the local database and drives its two-step signing: the
 * driver signs first, then the customer. onCreate parses the BOL id from the fragment arguments
 * and loads the record. onCreateView wires the sign and comment buttons. onResume re-reads the
 * record each time, then fills the text fields and lets refresh switch the signature panels and
 * status bar to match the signed and posted flags. Customer signing always passes through
 * EPDAgreementActivity before EPDSignatureActivity. Empty values are hidden together with their
 * labels by showDataOrHide.
 */
package com.galritra.na.epod;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;
import com.galritra.na.epod.signature.EPDBolCommentActivity;
import com.galritra.na.epod.signature.EPDSignatureActivity;

import java.io.File;
import java.text.ParseException;

public class EPDBolDetailFragment extends Fragment {
    private EPDBol      mBol;
    private CheckBox mTrailerConfirmed;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EPDBolDetailFragment() 
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The id is stored as a string under this key and parsed with Long.valueOf, so a
        // non-numeric value throws NumberFormatException. Without the key, mBol stays null and
        // onResume closes the host activity.
        if (getArguments().containsKey(EPDUtil.INTENT_EXTRA_BOL_ID)) {
            String idStr = getArguments().getString(EPDUtil.INTENT_EXTRA_BOL_ID);
            mBol = fetchBol(Long.valueOf(idStr)); 
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
    	View rootView = inflater.inflate(R.layout.fragment_bol_detail, container, false);
    	
        mTrailerConfirmed = (CheckBox) rootView.findViewById(R.id.bol_is_your_trailer);
        // Both trailer numbers are joined once, at view creation. The result is empty only when
        // both numbers are empty, and the driver button's listener reads it to decide whether the
        // trailer check box must be ticked.
        String trailers = mBol != null ? mBol.getTrailerOne() + mBol.getTrailerTwo() : "";
        
        // With no BOL, no button gets a listener; onResume finishes the activity anyway.
        if (mBol != null) {
            rootView.findViewById(R.id.bol_customer_signature_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Let non-driver sign
                    	if(mBol.hasDriverSigned())
                    	{
                    		// hasDriverSigned is read from the mBol loaded on the last onResume,
                    		// so a driver signature made in the signature activity counts once
                    		// this fragment resumes.
                    		startSignatureActivity(EPDSignatureActivity.CUSTOMER);
                    	}
                    	else
                    	{
                    		Toast.makeText(getActivity(), R.string.msg_driver_sign_firs, Toast.LENGTH_LONG).show();
                    	}
                    }
                });
            
         // Driver signature needs the trailer check box selected
         // when the BOL has a trailer number

            rootView.findViewById(R.id.bol_driver_signature_btn)
                    .setOnClickListener (new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) {
                            // Example: trailer one "T12" and trailer two "" give "T12", which is
                            // not empty, so an unchecked box shows the toast and blocks signing.
                            // With both trailers empty, the box is ignored.
                            if( (mTrailerConfirmed.isChecked() == false) && (trailers.isEmpty() == false) ) 
                            {
                                Toast.makeText(getActivity(), R.string.msg_confirm_trailer, Toast.LENGTH_LONG).show();
                            } else {
                            	startSignatureActivity(EPDSignatureActivity.DRIVER);
                            }
                        }                    
                    });

            rootView.findViewById(R.id.bol_comment_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Let customer leave a comment
                    Intent comment = new Intent(getActivity(),
                            EPDBolCommentActivity.class);
                    // The id goes out as a long here, unlike the string form that the detail
                    // screen reads.
                    comment.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, mBol.getId());
                    startActivity(comment);
                }
            });
        }
        return rootView;
    }
    
    /**
     * Requires a non-null mBol and a created view, which onResume ensures. The "" + prefix turns
     * the ship-from and ship-to values into strings for showDataOrHide.
     */
    private void loadBolDataToView()
    {
        String bolStr = getString(R.string.w_BOL);
        getActivity().getActionBar().setTitle(bolStr + " " + mBol.getBol());
        
        showDataOrHide( "" + mBol.getShipFrom(), R.id.bol_ship_from, R.id.bol_ll_origin);
        showDataOrHide( mBol.getBranch(), R.id.bol_branch, -1);
        showDataOrHide( "" + mBol.getShipTo(), R.id.bol_ship_to, R.id.bol_ll_dest);
        showDataOrHide( mBol.getShipName(), R.id.bol_ship_name, -1);
        showDataOrHide( mBol.getShipAddressLineOne(), R.id.bol_ship_addr1, -1);
        showDataOrHide( mBol.getShipAddressLineTwo(), R.id.bol_ship_addr2, -1);
        showDataOrHide( mBol.getCustomerPo(), R.id.bol_custom_po, R.id.bol_ll_po);
        
        String product1 = mBol.getProductOne();
        String product2 = mBol.getProductTwo();
        // When both product names are empty, the whole product block is hidden. Otherwise, a
        // product line with an empty name also hides its quantity and unit. Example: "Gravel" and
        // "" show name, quantity and unit for line one and hide all of line two. Both names must
        // be non-null, since length is called on them.
        if( (product1 + product2).length() == 0 )
        {
            getActivity().findViewById(R.id.bol_ll_product).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.bol_ll_product).setVisibility(View.VISIBLE);
            showDataOrHide( product1, R.id.bol_product1, -1);
            if( product1.length() == 0 )
            {
                showDataOrHide( "", R.id.bol_product1_qty, -1);
                showDataOrHide( "", R.id.bol_product1_uom, -1);
            } else {
                long qty = mBol.getProductOneQty();
                showDataOrHide( "" + qty, R.id.bol_product1_qty, -1);
                showDataOrHide( mBol.getProductOneUom(), R.id.bol_product1_uom, -1);
            }
            showDataOrHide( product2, R.id.bol_product2, -1);
            if( product2.length() == 0 ){
                showDataOrHide( "", R.id.bol_product2_qty, -1);
                showDataOrHide( "", R.id.bol_product2_uom, -1);
            } else {
                long qty = mBol.getProductTwoQty();
                showDataOrHide( "" + qty, R.id.bol_product2_qty, -1);
                showDataOrHide( mBol.getProductTwoUom(), R.id.bol_product2_uom, -1);
            }
        }
        showDataOrHide( mBol.getCarrier(), R.id.bol_carrier, R.id.bol_ll_carrier);
        String trailerStr = mBol.getTrailerOne();
        // Example: "T12" and "T34" display as "T12, T34"; "T12" with an empty second trailer
        // displays as "T12".
        if( mBol.getTrailerTwo().length() > 0){
            trailerStr += ", " + mBol.getTrailerTwo();
        }
        showDataOrHide( trailerStr, R.id.bol_trailer, R.id.bol_ll_trailer);
    }

    private void refresh()
    {
        // getView is only non-null after onCreateView, so refresh is called from onResume and not
        // from onCreate.
        View rootView = this.getView();

        View isYourTrailer = rootView.findViewById(R.id.bol_is_your_trailer_panel);
        Button btnLetDriverSign = (Button)rootView.findViewById(R.id.bol_driver_signature_btn);
        View viewDriverSignedInfo = rootView.findViewById(R.id.bol_driver_signature_area);
        TextView txtDriverName = (TextView) rootView.findViewById(R.id.bol_driver_name);
        TextView txtDriverSignedTime = (TextView) rootView.findViewById(R.id.bol_driver_signed_time);
        ImageView imgDriverSignature = (ImageView)rootView.findViewById(R.id.bol_driver_signature);
        View viewCustomerComment = rootView.findViewById(R.id.bol_ll_comment);
        View viewCustomerSignArea = rootView.findViewById(R.id.bol_ll_customer_sign);
        Button btnLetCustomerSign = (Button) rootView.findViewById(R.id.bol_customer_signature_btn);
        View viewCustomerSignedInfo = rootView.findViewById(R.id.bol_customer_signature_area);
        TextView txtCustomerName = (TextView) rootView.findViewById(R.id.bol_customer_name);
        ImageView imgCustomerSignature = (ImageView)rootView.findViewById(R.id.bol_customer_signature);
        TextView txtCustomerSignedTime = (TextView) rootView.findViewById(R.id.bol_customer_signed_time);
        Button btnLetCustomerComment = (Button) rootView.findViewById(R.id.bol_comment_btn);
       
        // Driver signature panel
        if( mBol.hasDriverSigned() )
        {
            // Once the driver has signed, the trailer confirmation and driver button are replaced
            // by the driver's name, local signing time and signature image.
            isYourTrailer.setVisibility(  View.GONE );
            btnLetDriverSign.setVisibility( View.GONE );            
            viewDriverSignedInfo.setVisibility( View.VISIBLE );
            
            txtDriverName.setText( mBol.getDriverName() );
            String signDate = "";
            // If parsing fails, signDate stays "", so a bad timestamp shows an empty time instead
            // of stopping the refresh.
            try {
                signDate = EPDUtil.convertIso8601ToLocalDate(mBol.getDriverSignedTimeIso8601());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            txtDriverSignedTime.setText( signDate );

            // Signature images are read from the app's internal files directory, using the file
            // name stored on the BOL. BitmapFactory.decodeFile returns null for a missing or
            // unreadable file, which leaves the image view empty.
            File file = new File(getActivity().getFilesDir(), mBol.getDriverSignatureFileName());
            imgDriverSignature.setBackgroundColor(Color.TRANSPARENT);
            imgDriverSignature.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

            // Customer signature panel shows up after driver signed
            viewCustomerSignArea.setVisibility( View.VISIBLE );
            // The customer area and comment section appear only after the driver has signed,
            // matching the check in the customer button's listener.
            viewCustomerComment.setVisibility( View.VISIBLE );
            if( mBol.hasCustomerSigned() )
            {
                btnLetCustomerSign.setVisibility( View.GONE );
                viewCustomerSignedInfo.setVisibility( View.VISIBLE );
                txtCustomerName.setText( mBol.getCustomerName() );
                try {
                    signDate = EPDUtil.convertIso8601ToLocalDate(mBol.getCustomerSignedTimeIso8601());
                } catch (ParseException e) {
                    // signDate is reset because it may still hold the driver's time from above.
                    signDate = "";
                    e.printStackTrace();
                }
                txtCustomerSignedTime.setText( signDate );

                file = new File(getActivity().getFilesDir(), mBol.getCustomerSignatureFileName());
                imgCustomerSignature.setBackgroundColor(Color.TRANSPARENT);
                imgCustomerSignature.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                
                // After the customer signs, the comment button is hidden and the category text
                // plus comment is shown read-only. If getFullComment returns "", the comment
                // section and its label are hidden.
                String commentDisplay = getFullComment();
                btnLetCustomerComment.setVisibility( View.GONE  );
                showDataOrHide( commentDisplay, R.id.bol_comment, R.id.bol_ll_comment);
            }
            else
            {
                btnLetCustomerSign.setVisibility( View.VISIBLE );
                viewCustomerSignedInfo.setVisibility( View.GONE );
                
                btnLetCustomerComment.setVisibility( View.VISIBLE  );
                // Label id -1 hides only the comment text. The comment section stays visible so
                // the comment button can still be used before the customer signs.
                showDataOrHide( "", R.id.bol_comment, -1);
            }
        }
        else
        {
        	// Before the driver signs, the trailer confirmation panel appears only when at least
        	// one trailer number exists.
        	String trailers = mBol.getTrailerOne() + mBol.getTrailerTwo();
        	 if(trailers.isEmpty() == false)
        	 {
        		 isYourTrailer.setVisibility(  View.VISIBLE );
        	 }
        	 else
        	 {
        		 isYourTrailer.setVisibility(  View.GONE );
        	 }
            btnLetDriverSign.setVisibility( View.VISIBLE );
            viewDriverSignedInfo.setVisibility( View.GONE );
            
            viewCustomerSignArea.setVisibility( View.GONE );
            viewCustomerComment.setVisibility( View.GONE );
        }
        
        // change status bar image
        View statusBar = rootView.findViewById(R.id.bol_status);
        TextView statusNew = (TextView) rootView.findViewById(R.id.bol_status_new);
        TextView statusOrigin = (TextView)rootView.findViewById(R.id.bol_status_origin);
        TextView statusDest = (TextView)rootView.findViewById(R.id.bol_status_dest);
        
        // The status image is chosen by priority: a posted customer signature wins, then a posted
        // driver signature (split by whether the customer has signed), then the local signing
        // state. Example: driver posted and customer not signed gives img_status_origin_sent, with
        // New and Origin white and Dest black.
        if( mBol.isCustomerSignaturePosted() ){
            statusBar.setBackgroundResource(R.drawable.img_status_dst_sent);  
            statusNew.setTextColor(Color.WHITE);
            statusOrigin.setTextColor(Color.WHITE);
            statusDest.setTextColor(Color.WHITE);
        }
        else if( mBol.isDriverSignaturePosted() ){
            if( mBol.hasCustomerSigned() ){
                statusBar.setBackgroundResource(R.drawable.img_status_dst_signed);
                statusNew.setTextColor(Color.WHITE);
                statusOrigin.setTextColor(Color.WHITE);
                statusDest.setTextColor(Color.BLACK);
            } else {
                statusBar.setBackgroundResource(R.drawable.img_status_origin_sent);
                statusNew.setTextColor(Color.WHITE);
                statusOrigin.setTextColor(Color.WHITE);
                statusDest.setTextColor(Color.BLACK);
            }
        }
        else{
            if( mBol.hasCustomerSigned() ){
                statusBar.setBackgroundResource(R.drawable.img_status_origin_pending_dst_signed);  
                statusNew.setTextColor(Color.WHITE);
                statusOrigin.setTextColor(Color.BLACK);
                statusDest.setTextColor(Color.BLACK);
            }
            else if( mBol.hasDriverSigned() ){
                statusBar.setBackgroundResource(R.drawable.img_status_origin_signed);
                statusNew.setTextColor(Color.WHITE);
                statusOrigin.setTextColor(Color.BLACK);
                statusDest.setTextColor(Color.BLACK);
            } else {
                statusBar.setBackgroundResource(R.drawable.img_status_unsigned);
                statusNew.setTextColor(Color.WHITE);
                statusOrigin.setTextColor(Color.BLACK);
                statusDest.setTextColor(Color.BLACK);
            }
        }
    }

    private EPDBol fetchBol(long bolId)
    {
        // A new database helper is created for each read.
        EPDDbHelper dbHelper = new EPDDbHelper(getActivity());
        EPDBol bol = null;
        try {
            bol = dbHelper.readBol(bolId);
        } catch (EPDException e) {
            e.printStackTrace();
            // On a read failure the user sees the exception's message resource. An empty BOL is
            // returned instead of null, so onResume can keep using the result.
            Toast.makeText(getActivity(), e.getMessageStringId(), Toast.LENGTH_LONG).show();
            bol = EPDBol.createEmptyInstance();
        }
        return bol;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // mBol is null only when the arguments carried no id; the host activity is then closed.
        if( mBol == null ){
            getActivity().finish();
        } else {
            // The record is re-read on every resume so that signatures and comments saved by the
            // launched activities show up. Fields are loaded before refresh toggles the panels.
            mBol = fetchBol( mBol.getId() );
            loadBolDataToView();
            refresh();
        }
    }

    // Type 1 is the driver signature, otherwise the customer reads the agreement first
    private void startSignatureActivity(int signatureType)
    {
        // The driver goes straight to the signature screen. The customer first sees the customer
        // agreement, which on agree opens EPDSignatureActivity with the CUSTOMER type and this BOL
        // id. No modification code or comment is passed, so the agreement screen falls back to 0
        // and null.
        if( EPDSignatureActivity.DRIVER == signatureType ) 
        {
            Intent forSignature = new Intent(getActivity(), EPDSignatureActivity.class);
            forSignature.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, mBol.getId());
            forSignature.putExtra(EPDUtil.INTENT_EXTRA_SIGNATURE_TYPE, signatureType);
            startActivity(forSignature);
        } else {
            Intent agreementFirst = new Intent(getActivity(), EPDAgreementActivity.class);
            agreementFirst.putExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL, EPDUtil.CUSTOMER_AGREEMENT);
            agreementFirst.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, mBol.getId());
            startActivity(agreementFirst);
        }
    }
    
    // If data is empty, both label and data field to be hide.
    // label control id will skip when it is -1
    private void showDataOrHide(final String data, int textViewId, int textViewLabelId)
    {
        TextView textView = (TextView)getView().findViewById(textViewId);
        
        // Whitespace-only data counts as empty. data must be non-null, because trim is called on
        // it.
        if( data.trim().length() > 0 ) {
            textView.setText(data);
            textView.setVisibility(View.VISIBLE);
            // The label is shown or hidden only when its id is positive, so -1 leaves the label
            // untouched.
            if( textViewLabelId > 0 ) {
                getView().findViewById(textViewLabelId).setVisibility(View.VISIBLE);
            }
        } else {
            textView.setVisibility(View.GONE);
            if(textViewLabelId > 0) {
                getView().findViewById(textViewLabelId).setVisibility(View.GONE);
            }
        }
    }
    
    private String getFullComment()
    {
        // Array index will match predefined modification code
        String[] codeDescList = getResources().getStringArray(R.array.comment_category);

        int modificationCode = mBol.getModificationCode();
        // Code 0 and codes past the end of the array give "". Example: code 2 with a five-entry
        // array gives entry 2, a blank line, then the stored comment.
        if ( modificationCode == 0 || modificationCode >= codeDescList.length )
        {
            return "";
        }
        return codeDescList[modificationCode] + "\n\n" + mBol.getModificationComment();
    }
}
