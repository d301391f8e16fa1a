package com.galritra.na.epod;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.galritra.na.epod.async.EPDAlarmBroadcastReceiver;
import com.galritra.na.epod.capture.EPDCaptureActivity;

public class EPDBolListActivity extends FragmentActivity 
    implements EPDBolListFragment.Callbacks
{
    // Send this intent flag to finish activity when click back button
    public static final String FINISH  = "finish"; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Check driver agreement to make sure signed. if not, let driver take read
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean driverAgreed = settings
            .getBoolean(getString(R.string.prefkey_driver_agreement), false);
        if( driverAgreed == false ){
            // pop up
            Intent intent = new Intent(this, EPDAgreementActivity.class);
            intent.putExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL, EPDUtil.DRIVER_AGREEMENT);
            startActivity(intent);
        } else {
            // check user input is done
            String drivername = settings.getString(getString(R.string.prefkey_driver_name), "");
            if(drivername.isEmpty()){
                Intent intent = new Intent(this, EPDPreferencesActivity.class);
                startActivity(intent);

            }
        }
        
        // The layout is still set after the activities above are started, so the list exists
        // underneath them.
        this.setContentView(R.layout.activity_bol_list);
        
        Button scan = (Button)findViewById(R.id.boll_barscan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent capture = new Intent(EPDBolListActivity.this, EPDCaptureActivity.class);
                startActivity(capture);
            }
        });
        
        // Start inner alarm to poll tasks
        EPDAlarmBroadcastReceiver.setAlarm(getApplicationContext());

        // The splash screen is started on every creation, including after an agreement or settings
        // launch above.
        Intent splash = new Intent(this, EPDSplashActivity.class);
        startActivity( splash );
 
    }

    /**
     * Callback method from {@link EPDBolListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(long id) {
        // BEWARE: need input long as string, convert in detail fragment
        Intent detailIntent = new Intent(this, EPDBolDetailActivity.class);
        // The id must be sent as a String. The detail screen reads it with getStringExtra and
        // would not find a long extra.
        detailIntent.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, String.valueOf(id));
        startActivity(detailIntent);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy(); 
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent); 
        if( intent.getBooleanExtra(FINISH, false) )
            this.finish();
    }
}
