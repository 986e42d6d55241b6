/*
 * Preference screen for shake mode, low-battery and flip-down options. onCreate loads the XML
 * preferences and looks each one up by key. It sets every dependent option's enabled state from
 * its parent checkbox, then installs change listeners that keep those states in step as the user
 * toggles. Turning shake mode on or off also starts or stops ShakeService on a background thread,
 * and a sensitivity change goes straight to ShakeDetector. The home button and the back key both
 * return to Settings with a slide-back animation, and a menu item opens a support thread in the
 * browser.
 */
package com.meltevel.flashblink.personalize;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.R;
import com.meltevel.flashblink.SeekBarPreference;
import com.meltevel.flashblink.ShakeDetector;
import com.meltevel.flashblink.services.ShakeService;

public class GeneralSettings extends SherlockPreferenceActivity
{
	Context context ;
	Preference batteryLevelPref, autoStopPref ;
	static CheckBoxPreference shakeModePref ;
	CheckBoxPreference shakeSoundPref, shakeVibratePref,flipDownPref, forBatteryLevelPref ;
	private SeekBarPreference shakeSensitivityPref, flipGravityAnglePref  ;
	String logTag = "GeneralSettings" ; 
	/**
	 * The default back handling finishes the activity; overridePendingTransition must follow that
	 * finish so the slide-left/right pair replaces the default exit animation.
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
		// Must run before any findPreference call below, since the lookups only find preferences
		// already inflated from this XML.
		addPreferencesFromResource(R.xml.general_settings);
		setTitle(getResources().getString(R.string.classgeneral)) ;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = getApplicationContext() ;
		// ************ Initialize CheckBoxes and Preferences************ 
		shakeModePref =  (CheckBoxPreference) getPreferenceScreen().findPreference("ifShakeMode") ;
		// Each lookup is cast to the type the XML declares for that key. A missing key gives null
		// and a mismatched type gives a ClassCastException, and either one ends onCreate.
		shakeSensitivityPref = (SeekBarPreference) getPreferenceScreen().findPreference("shakesensitivity") ;
		flipGravityAnglePref =  (SeekBarPreference) getPreferenceScreen().findPreference("flipgravityangle") ;
		flipDownPref=   (CheckBoxPreference) getPreferenceScreen().findPreference("flipdown");
		shakeSoundPref = (CheckBoxPreference) getPreferenceScreen().findPreference("ifShakeModesound") ;
		shakeVibratePref = (CheckBoxPreference) getPreferenceScreen().findPreference("ifShakeModevibrate") ;
		forBatteryLevelPref = (CheckBoxPreference) getPreferenceScreen().findPreference("forbatterylevel") ;
		batteryLevelPref	= getPreferenceScreen().findPreference("batterylevel") ;
		autoStopPref	= getPreferenceScreen().findPreference("Time_ShakeserviceAutoStop") ;
		// Dependent options start enabled only when their parent checkbox is stored as checked, so
		// the screen opens in the same state the listeners below would leave it in. Shake mode
		// governs sensitivity, sound, vibrate and auto-stop.
		if (shakeModePref.isChecked() )
		{
			shakeSensitivityPref.setEnabled(true) ;
			shakeSoundPref.setEnabled(true) ;
			shakeVibratePref.setEnabled(true) ;
			autoStopPref.setEnabled(true) ;
		}
		else
		{
			shakeSensitivityPref.setEnabled(false) ;
			shakeSoundPref.setEnabled(false) ;
			autoStopPref.setEnabled(false) ;
			shakeVibratePref.setEnabled(false) ;
		}
		// The battery level picker is usable only while the low-battery checkbox is on.
		if (forBatteryLevelPref.isChecked())
		{
			batteryLevelPref.setEnabled(true) ;
		}
		else
		{
			batteryLevelPref.setEnabled(false) ;
		}
		// Likewise, the gravity angle seek bar follows the flip-down checkbox.
		if(flipDownPref.isChecked())
		{
			flipGravityAnglePref.setEnabled(true) ;
		}
		else
		{
			flipGravityAnglePref.setEnabled(false) ;
		}
		// Shows the stored level, for example "<summary> 20 %".
		forBatteryLevelPref.setSummary(getResources().getString(R.string.prefbatterylevel_summary) + " " + AppPreferences.getInstance(context).getBatteryLevel() + " %") ;
		// The stored level is not yet updated when this runs, so the summary is rebuilt from
		// newValue; returning true lets the framework save it.
		batteryLevelPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{   
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				forBatteryLevelPref.setSummary(getResources().getString(R.string.prefbatterylevel_summary) + " " + newValue + " %") ;
				return true ;
			}
		});
		shakeModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{   
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				// newValue is the checkbox's proposed state as a Boolean.
				if ((Boolean) newValue)
				{
					shakeModePref.setChecked(true) ;
					shakeSensitivityPref.setEnabled(true) ;
					shakeSoundPref.setEnabled(true) ;
					shakeVibratePref.setEnabled(true) ;
					autoStopPref.setEnabled(true) ;
					// Each toggle also starts or stops the background shake service.
					setShakeServiceEnabled(true) ;
				}
				else
				{
					shakeModePref.setChecked(false) ;
					shakeSensitivityPref.setEnabled(false) ;
					shakeSoundPref.setEnabled(false) ;
					autoStopPref.setEnabled(false) ;
					shakeVibratePref.setEnabled(false) ;
					setShakeServiceEnabled(false) ;
				}
				// setChecked above already applies and stores the new state, so returning false
				// only keeps the framework from applying it a second time.
				return false;
			}
		});
		forBatteryLevelPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{   
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				if ((Boolean) newValue)
				{
					forBatteryLevelPref.setChecked(true) ;
					batteryLevelPref.setEnabled(true) ;
				}
				else
				{
					forBatteryLevelPref.setChecked(false) ;
					batteryLevelPref.setEnabled(false) ;
				}
				// Same pattern as the shake listener: setChecked makes the change, and false skips
				// the framework's own update.
				return false;
			}
		});
		flipDownPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{   
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				if ((Boolean) newValue)
				{
					flipDownPref.setChecked(true) ;
					flipGravityAnglePref.setEnabled(true) ;
				}
				else
				{
					flipDownPref.setChecked(false) ;
					flipGravityAnglePref.setEnabled(false) ;
				}
				// Same pattern again: the checkbox is set here, and the angle seek bar is enabled
				// or disabled to match.
				return false;
			}
		});
		shakeSensitivityPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{   
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				// newValue must parse as an integer, or Integer.valueOf throws
				// NumberFormatException. The threshold goes straight to ShakeDetector; the seek
				// bar keeps and stores the new value whatever this returns.
				ShakeDetector.setThreshold(Integer.valueOf(newValue.toString())) ;
				return false;
			}
		});
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		 // Adds a single support item, shown in the action bar when there is room and otherwise in
		 // the overflow menu.
		 MenuItem support = menu.add(getResources().getString(R.string.Supportthread));
		 support.setIcon(R.drawable.link) ; 
		 support.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		 support.setOnMenuItemClickListener(new OnMenuItemClickListener() 
		 {
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://forum.example/showthread.php?t=1000") );
                startActivity(intent);
                // Slides the browser in from the right, the reverse of the back animation.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left) ;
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
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing Settings instance forward and closes the
			// activities above it; onBackPressed then finishes this screen with the slide-back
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
	// Starts or stops the shake service off the UI thread
	private void setShakeServiceEnabled(final boolean enable) {

        // enable is final so the anonymous thread can read it.
        new Thread() {
            public void run() {
                Intent intent = new Intent(GeneralSettings.this, ShakeService.class);
                // The start-or-stop choice rides in the boolean "enabled" extra of the service
                // intent.
                intent.putExtra("enabled", enable);
                ShakeService.startServiceCompat(GeneralSettings.this, intent);
            }
        }.start();
    }


}
