/*
 * Shows an agreement page in a WebView and, once the user taps the agree button, sends them on to
 * the next step. The URL, BOL id, modification code and comment are read from the launching intent
 * in onCreate and kept in fields, so that onClick and onBackPressed can reuse them. Whether the
 * URL equals EPDUtil.DRIVER_AGREEMENT picks the flow. The driver flow stores an agreed flag and
 * opens settings. The customer flow opens the customer signature screen for the same BOL. Back
 * goes to the BOL list or to the detail screen, depending on the same check.
 */
package com.galritra.na.epod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.signature.EPDSignatureActivity;

// Tap I agree button is the only way to go to next step
public class EPDAgreementActivity extends Activity implements View.OnClickListener
{
    private String  mAgreementUrl;
    private long    mBolId;
    private int     mModificationCode;
    private String  mComment;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        WebView webview = (WebView) findViewById(R.id.agmt_html);

        Intent it = getIntent();
        mAgreementUrl = it.getStringExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL);
        // When no id is supplied, as when the list screen shows the driver agreement, the id falls
        // back to EPDBol.NEW_BOL.
        mBolId = it.getLongExtra(EPDUtil.INTENT_EXTRA_BOL_ID, EPDBol.NEW_BOL);
        mModificationCode = it.getIntExtra(EPDUtil.INTENT_EXTRA_MODIFICATION_CODE, 0);
        mComment = it.getStringExtra(EPDUtil.INTENT_EXTRA_COMMENT);

        webview.loadUrl(mAgreementUrl);
        
        View btnAgree = findViewById(R.id.agmt_iagree);
        btnAgree.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) 
    {
        if( v.getId() == R.id.agmt_iagree ){
            // The constant is the receiver of equals, so a missing URL never throws here; it
            // simply takes the customer branch.
            if( EPDUtil.DRIVER_AGREEMENT.equals(mAgreementUrl) ){
                // After driver I agree, remember the choice and never ask again
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putBoolean(getString(R.string.prefkey_driver_agreement), true).commit();
                Intent goSettings = new Intent(this, EPDPreferencesActivity.class);
                startActivity(goSettings); 
            } else{
                Intent goSignature = new Intent(this, EPDSignatureActivity.class);
                goSignature.putExtra(EPDUtil.INTENT_EXTRA_SIGNATURE_TYPE, EPDSignatureActivity.CUSTOMER);
                goSignature.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, mBolId);
                goSignature.putExtra(EPDUtil.INTENT_EXTRA_MODIFICATION_CODE, mModificationCode);
                goSignature.putExtra(EPDUtil.INTENT_EXTRA_COMMENT, mComment);
                startActivity(goSignature);
            }
        }
        // The agreement screen is finished after any tap, so it is not left on the back stack
        // behind the next screen.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Send back to previous screen, list or detail
        if( EPDUtil.DRIVER_AGREEMENT.equals(mAgreementUrl) ){
            // From list
            Intent intent = new Intent(this, EPDBolListActivity.class); 
            // EPDBolListActivity's onNewIntent finishes the list when this extra is true.
            intent.putExtra(EPDBolListActivity.FINISH, true); 
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // From detail
            Intent intent = new Intent(this, EPDBolDetailActivity.class); 
            // The detail reads its BOL id as a string.
            intent.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, String.valueOf(mBolId));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // This finishes the agreement screen once the navigation intent has been sent.
        super.onBackPressed();
    }
}
