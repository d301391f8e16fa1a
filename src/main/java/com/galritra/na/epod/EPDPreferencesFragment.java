/*
 * A preference screen built from R.xml.preferences where each entry's title shows its current
 * value. The driver name, email and phone fields fall back to a label string when empty, and four
 * list preferences show their chosen entry's label. While resumed, the fragment listens for
 * changes and retitles the changed preference. On destroy, if no driver name is set, it starts
 * EPDBolListActivity with CLEAR_TOP and the FINISH extra.
 */
package com.galritra.na.epod;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class EPDPreferencesFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		//1. driver preferences
		String key = getString(R.string.prefkey_driver_name);
		EditTextPreference txtName = (EditTextPreference) findPreference(key);
		// getText is null when nothing was ever saved and empty when the field was cleared; both
		// cases show the label.
		if (txtName.getText() == null || txtName.getText().isEmpty())
		{
			txtName.setTitle(R.string.w_Name);
		}
		else
		{
			txtName.setTitle(txtName.getText());
		}
		
		key = getString(R.string.prefkey_driver_email);
		EditTextPreference txtEmail = (EditTextPreference) findPreference(key);
		if (txtEmail.getText() == null || txtEmail.getText().isEmpty())
		{
			txtEmail.setTitle(R.string.w_Email);
		}
		else
		{
			txtEmail.setTitle(txtEmail.getText());
		}
		
		key = getString(R.string.prefkey_driver_phone);
		EditTextPreference txtPhone = (EditTextPreference) findPreference(key);
		if (txtPhone.getText() == null || txtPhone.getText().isEmpty())
		{
			txtPhone.setTitle(R.string.w_Phone);
		}
		else
		{
			txtPhone.setTitle(txtPhone.getText());
		}
		
		//2. pre-set all the list values
		key = getString(R.string.prefkey_interval_post);
		ListPreference intervalPost = (ListPreference) findPreference(key);
		// getEntry returns the display label matching the stored value, not the value itself.
		intervalPost.setTitle(intervalPost.getEntry());
		
		key = getString(R.string.prefkey_interval_delete);
		ListPreference intervalDelete = (ListPreference) findPreference(key);
		intervalDelete.setTitle(intervalDelete.getEntry());

		key = getString(R.string.prefkey_pending_check);
		ListPreference pendCheck = (ListPreference) findPreference(key);
		pendCheck.setTitle(pendCheck.getEntry());
		
		key = getString(R.string.prefkey_decoding_effort);
		ListPreference decodingEffort = (ListPreference) findPreference(key);
		decodingEffort.setTitle(decodingEffort.getEntry());
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	    // Registered here and unregistered in onPause, so change callbacks arrive only while the
	    // screen is in front.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Sets the raw stored string first. The type checks below replace it with the edit text
		// or, for a list, with its entry label instead of the stored value.
		findPreference(key).setTitle(sharedPreferences.getString(key, ""));
		
	    // Preferences that are neither edit text nor list keep the raw string title set above.
	    Preference preference = findPreference(key);

	    if (preference instanceof EditTextPreference)
	    {
	        EditTextPreference etp = (EditTextPreference) preference;
	        preference.setTitle(etp.getText());
	    } 
	    else if (preference instanceof ListPreference)
	    {
	        ListPreference listPreference = (ListPreference) preference;
	        preference.setTitle(listPreference.getEntry());
	    }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//only if no driver name entered, exit the application itself
		String key = getString(R.string.prefkey_driver_name);
		EditTextPreference txtName = (EditTextPreference) findPreference(key);
		String name = txtName.getText();
		// Null and empty both count as no name, the same test onCreate uses for the title.
		if (name == null || name.isEmpty())
		{
			Intent intent = new Intent(getActivity(), EPDBolListActivity.class);
			// CLEAR_TOP removes activities stacked above the existing EPDBolListActivity, which
			// receives the FINISH extra set to true.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EPDBolListActivity.FINISH, true);
			startActivity(intent);
		}
	}
}
