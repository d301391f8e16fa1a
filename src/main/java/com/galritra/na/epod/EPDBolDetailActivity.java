package com.galritra.na.epod;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.galritra.na.epod.signature.EPDTabPagerAdapter;

/**
 * Shows one BOL as two action bar tabs backed by a ViewPager. Tab index and page position are used
 * as the same number in both directions.
 */
public class EPDBolDetailActivity extends FragmentActivity 
{
	private EPDTabPagerAdapter  mPagerAdapter; 
	private ViewPager           mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bol_detail);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Note: the ID is passed as a string
        String bolIdStr = getIntent().getStringExtra(EPDUtil.INTENT_EXTRA_BOL_ID);

        // The BOL id stays a String all the way down. The list puts String.valueOf(id), and the
        // detail fragment parses it with Long.valueOf.
        mPagerAdapter = new EPDTabPagerAdapter(getSupportFragmentManager(), bolIdStr);
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Swiping a page selects the tab at the same position. onTabSelected does the reverse, so
        // the two always point at the same index.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActionBar().setSelectedNavigationItem(position);
            }
        });
        // This must come after the pager is set up. Adding the first tab can call onTabSelected,
        // which uses mViewPager.
        configureTabInActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, EPDBolListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configureTabInActionBar()
    {
        final ActionBar actionBar = getActionBar(); 
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        ActionBar.TabListener linker = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition());
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
        
        // Tab order must match the adapter's page order, because tab.getPosition() is passed
        // straight to setCurrentItem.
        actionBar.addTab(actionBar.newTab().setText(R.string.w_Detail).setTabListener(linker));
        actionBar.addTab(actionBar.newTab().setText(R.string.w_More_Info).setTabListener(linker));
    }

    // Overrides methods to implements ActionBar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.bol, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	   // Settings and help break out of the switch and still reach the super call. Home returns
	   // early here and uses navigateUpFromSameTask, while onOptionsItemSelected uses navigateUpTo
	   // the list.
	   Intent intent;

	   // Handle item selection
	   switch (item.getItemId())
	   {
        case R.id.menu_settings:
            intent = new Intent(this, EPDPreferencesActivity.class); 
            startActivity(intent);
            break;
        case R.id.menu_help:
            intent = new Intent(this, EPDHelpActivity.class); 
            startActivity(intent);
            break;
	   case android.R.id.home:
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            NavUtils.navigateUpFromSameTask(this);
            return true;
	   default:
            break;
	   }
	   return super.onOptionsItemSelected(item);
	}
}
