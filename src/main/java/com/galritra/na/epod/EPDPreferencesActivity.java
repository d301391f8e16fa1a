/*
 * Shows EPDPreferencesFragment as the whole content. The fragment is added only on a first
 * creation, because after a recreation the fragment manager restores it from the saved state.
 */
package com.galritra.na.epod;

import android.app.Activity;
import android.os.Bundle;

/**
 * Driver settings, shown by {@link EPDPreferencesFragment}.
 */
public class EPDPreferencesActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new EPDPreferencesFragment()).commit();
        }
    }
}
