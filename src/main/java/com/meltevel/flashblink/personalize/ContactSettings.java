/*
 * Shows the preferences from R.xml.contactsettings under the contact settings title, with an up
 * arrow that acts like back.
 */
package com.meltevel.flashblink.personalize;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.meltevel.flashblink.R;

/**
 * The switches for the chosen contacts: only they blink, or they blink with their own timings.
 */
public class ContactSettings extends SherlockPreferenceActivity
{
	public void onBackPressed() 
	{
		super.onBackPressed() ;
		// Applied after the default back handling, so leaving plays the slide-in-left,
		// slide-out-right animations.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) ;
		finish() ;
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ; 
		addPreferencesFromResource(R.xml.contactsettings);
		setTitle(getResources().getString(R.string.Contactsettings)) ;
		// Shows the home arrow; pressing it arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		// Up returns to the contact list this screen was opened from.
		case android.R.id.home:
            onBackPressed() ;
            return true ;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
}
