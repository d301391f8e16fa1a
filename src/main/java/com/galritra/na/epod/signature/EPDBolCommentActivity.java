/*
 * Lets the user pick a modification category and write a comment for one BOL, preview both, then
 * pass them on to the agreement screen. onCreate reads the BOL whose id came in the intent and
 * fills the category spinner and comment box from its stored values. The buttons switch between an
 * edit page and a preview page through setEditable. Continue forwards the BOL id, the category
 * position and the comment text as extras, while skip forwards only the BOL id and agreement URL;
 * both finish this screen before starting the agreement activity.
 */
package com.galritra.na.epod.signature;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galritra.na.epod.EPDAgreementActivity;
import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

/**
 * Activity to display additional instruction/comment for BOL.
 * 
 */
public class EPDBolCommentActivity extends Activity implements View.OnClickListener {

	private EditText mCommentEditable;
	private TextView mCommentReadOnly;
	private Spinner mCommentCategory;

	private long mBolId;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		Intent startIntent = getIntent();
		// Falls back to EPDBol.NEW_BOL when the starting intent carries no id.
		mBolId = startIntent.getLongExtra(EPDUtil.INTENT_EXTRA_BOL_ID, EPDBol.NEW_BOL);

		mCommentEditable = (EditText) findViewById(R.id.comment_edit_content);
		mCommentReadOnly = (TextView) findViewById(R.id.comment_preview_content);
		mCommentCategory = (Spinner) findViewById(R.id.comment_category);
		
		findViewById(R.id.comment_edit_preview).setOnClickListener(this);
		findViewById(R.id.comment_edit_skip).setOnClickListener(this);
		findViewById(R.id.comment_preview_edit).setOnClickListener(this);
		findViewById(R.id.comment_preview_continue)
				.setOnClickListener(this);
		
		// hide the comment input box while the first category is selected
		mCommentCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int selection, long id) {
				// Position 0 is the one category the signature screen does not store, because it
				// saves a code only when it is above 0, so no comment box is offered for it.
				if(selection == 0) {
					mCommentEditable.setVisibility(View.GONE);
				}else {
					mCommentEditable.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCommentEditable.setVisibility(View.GONE);
			}
			
		});
		// check if modification comment exist. If so, read it to UI
		EPDDbHelper dbHelper = new EPDDbHelper(this);
		try {
			EPDBol bol = dbHelper.readBol(mBolId);
			// get its content to UI
			EditText comment = (EditText) findViewById(R.id.comment_edit_content);
			comment.setText(bol.getModificationComment());
			// The stored modification code is used directly as the spinner position, so codes and
			// spinner entries must stay in the same order.
			mCommentCategory.setSelection(bol.getModificationCode());
		} catch (EPDException e) {
			// A BOL that cannot be read leaves nothing to comment on, so the screen closes.
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Shows either the edit page or the preview page; on leaving edit mode it builds the preview
	 * text with the category label on the first line and the comment below it.
	 */
	private void setEditable(boolean enable) {
		View editPage = findViewById(R.id.comment_edit_view);
		View previewPage = findViewById(R.id.comment_preview_view);

		if (enable) {
			editPage.setVisibility(View.VISIBLE);
			previewPage.setVisibility(View.GONE);
		} else {
			editPage.setVisibility(View.GONE);
			previewPage.setVisibility(View.VISIBLE);
			mCommentReadOnly.setText(mCommentCategory.getSelectedItem().toString() + "\n" + mCommentEditable.getText().toString());
		}
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();

		if (btnId == R.id.comment_edit_preview) {
			setEditable(false);
		} else if (btnId == R.id.comment_edit_skip) {
			// Skip leaves out the category and comment extras entirely.
			Intent agreementIntent = new Intent(this,
					EPDAgreementActivity.class);
			agreementIntent.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, mBolId);
			agreementIntent.putExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL,
					EPDUtil.CUSTOMER_AGREEMENT);
			// finish() only schedules removal, so the agreement screen still starts, and pressing
			// back from it does not return here.
			finish();
			startActivity(agreementIntent);
		} else if (btnId == R.id.comment_preview_continue) {
			Intent agreementIntent = new Intent(this,
					EPDAgreementActivity.class);
			
			// pass everything
			agreementIntent.putExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL,
					EPDUtil.CUSTOMER_AGREEMENT);
			agreementIntent.putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, mBolId);
			// Sent as the spinner position, the same value onCreate reads back through
			// getModificationCode.
			agreementIntent.putExtra(EPDUtil.INTENT_EXTRA_MODIFICATION_CODE, mCommentCategory.getSelectedItemPosition());
			// The text is sent even while the box is hidden for position 0.
			agreementIntent.putExtra(EPDUtil.INTENT_EXTRA_COMMENT, mCommentEditable.getText().toString());
			
			finish();
			startActivity(agreementIntent);
		} else if (btnId == R.id.comment_preview_edit) {
			setEditable(true);
		}
	}

	/**
	 * Writes the selected category position and the comment text to the BOL's row, the same two
	 * columns onCreate reads.
	 */
	private void saveComment() {
		EPDDbHelper dbHelper = new EPDDbHelper(this);

		ContentValues newValue = new ContentValues();
		newValue.put(EPDDbHelper.BO_MODIFICATION_CODE, mCommentCategory.getSelectedItemPosition());
		newValue.put(EPDDbHelper.BO_MODIFICATION_COMMENT, mCommentEditable.getText().toString());

		dbHelper.updateBol(mBolId, newValue);
	}
}
