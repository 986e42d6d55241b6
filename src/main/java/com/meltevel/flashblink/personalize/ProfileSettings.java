/*
 * Preference screen for a time-range profile whose summary shows the active range as a start and
 * an end time. onCreate reads the stored range from AppPreferences, splits it into the startTime
 * and endTime fields, and writes the summary. The start and end time listeners each replace one
 * field and rebuild the summary from both. Home and back return to Settings with a slide
 * animation.
 */
package com.meltevel.flashblink.personalize;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.R;

public class ProfileSettings extends SherlockPreferenceActivity
{
	Context context ;
	Preference profileDisplayPref ;
	Preference startTimePref,endTimePref ;
	String startTime, endTime ;
	String logTag = "ProfileSettings" ; 
	
	/**
	 * Runs the default back handling, then swaps in the slide-back animation.
	 */
	public void onBackPressed() 
	{
		super.onBackPressed() ;
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) ;
		finish() ;
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ; 
		addPreferencesFromResource(R.xml.profilesettings);
		setTitle(getResources().getString(R.string.classprofile)) ;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = getApplicationContext() ;
		String profilemodevalues = AppPreferences.getInstance(context).getTimeRange() ;
		
		Log.e(logTag,"profilemodevalues:" + profilemodevalues) ;
		// The stored range needs a '-' with text on both sides. For "22:00-07:00", values becomes
		// {"22:00", "07:00"}. A string with no '-', or one ending in '-', leaves a single element,
		// and values[1] then throws.
		String[] values  = profilemodevalues.split("-") ;
		
		
		Log.e(logTag,"Starttime" + values[0] + " Endtime" + values[1]) ;
		profileDisplayPref = getPreferenceScreen().findPreference("ProfileDisplay") ;
		startTime  = values[0] ;
		endTime = values[1] ;
		// The summary reads as the enabled text, the start time, the "to" text and the end time,
		// for example "<text> 22:00 <to> 07:00".
		profileDisplayPref.setSummary(getResources().getString(R.string.Profileenabledtext)+ " "+ startTime + " " + getResources().getString(R.string.to) + " " +  endTime) ;
		startTimePref = getPreferenceScreen().findPreference("starttime") ;
		endTimePref = getPreferenceScreen().findPreference("endtime") ;
		// Both listeners share the startTime and endTime fields, so changing one bound redraws the
		// summary with the other bound's current value. Returning true lets the framework store
		// the new value.
		startTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				startTime = newValue.toString() ;
				profileDisplayPref.setSummary(getResources().getString(R.string.Profileenabledtext)+ " "+ startTime + " " + getResources().getString(R.string.to) + " " +  endTime) ;
				return true ;
			}
		});
		endTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				endTime = newValue.toString() ;
				profileDisplayPref.setSummary(getResources().getString(R.string.Profileenabledtext)+ " "+ startTime + " " + getResources().getString(R.string.to) + " " +  endTime) ;
				return true ;
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		 MenuItem support = menu.add(getResources().getString(R.string.Supportthread));
		 support.setIcon(R.drawable.link) ; 
		 support.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		 support.setOnMenuItemClickListener(new OnMenuItemClickListener() 
		 {
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				// Unlike GeneralSettings, no slide animation is applied when the browser opens.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://forum.example/showthread.php?t=1000") );
                startActivity(intent);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// Clears back to the Settings screen, then finishes this one with the slide-back
			// animation.
			Intent intent = new Intent(this, Settings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            onBackPressed() ;
            return true ;
	    default:
	        return super.onOptionsItemSelected(item);
		}

	}
}
