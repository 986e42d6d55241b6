/*
 * Preference screen for SMS-triggered flashing and a flash test. The SMS checkbox enables or
 * disables the SmsReceiver component through ComponentToggler. An action bar item starts or stops
 * a test flash through the shared FlashController, and its icon tracks CameraManager.isFlashOn.
 * onPause stops any running flash, and onResume resets the test event and refreshes the icon.
 */
package com.meltevel.flashblink.personalize;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.R;
import com.meltevel.flashblink.flash.ComponentToggler;
import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.receivers.SmsReceiver;
import com.meltevel.flashblink.services.CameraManager;

public class SmsSettings extends SherlockPreferenceActivity
{
	Context context ;
	CheckBoxPreference smsPref ;
	private FlashController flashController ;
	Drawable flashOnIcon,flashOffIcon ;
	MenuItem flashTestMenuItem ;
	String logTag = "SmsSettings"  ; 
	
	public void onBackPressed() 
	{
		super.onBackPressed() ;
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) ;
		finish() ;
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ; 
		addPreferencesFromResource(R.xml.smssettings);
		setTitle(getResources().getString(R.string.classsms)) ; 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The controller is fetched with the application context and tagged with the test event
		// before any menu action can start it.
		flashController = FlashController.getInstance(getApplicationContext());
		flashController.setEvent(BlinkSource.modeTest) ; 
		context = getApplicationContext() ;
		smsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("forSms") ;
		smsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{   
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				// setChecked stores the new state itself, so returning false only skips the
				// framework's duplicate update; the receiver component is switched to match.
				if ((Boolean) newValue)
				{
					smsPref.setChecked(true) ;
					ComponentToggler.getInstance(context).setComponentEnabled(SmsReceiver.class, true);
				}
				else
				{
					smsPref.setChecked(false) ;
					ComponentToggler.getInstance(context).setComponentEnabled(SmsReceiver.class, false);
				}
				return false;
			}
		});
		flashOnIcon = getResources().getDrawable(R.drawable.flashteston);
		flashOffIcon = getResources().getDrawable(R.drawable.flashtestoff);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		  // The inflated menu holds the flash test item, and its icon is chosen from the current
		  // flash state so the menu opens showing on or off correctly.
		  new MenuInflater(this).inflate(R.menu.settings, menu);
		 flashTestMenuItem = menu.findItem(R.id.flashtestmenu);  
		if(flashTestMenuItem != null)
		{
			
			if(CameraManager.isFlashOn())
			{
				flashTestMenuItem.setIcon(flashOnIcon) ;  
			}
			else
			{
				flashTestMenuItem.setIcon(flashOffIcon) ; 
			}
		}
		
		  return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handled cases break out to the shared return true, and only unknown items fall through
		// to the superclass.
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			Intent intent = new Intent(this, Settings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            onBackPressed() ;
            break ;
		case R.id.flashtestmenu:
			// Every tap re-tags the shared controller with the test event before starting or
			// stopping.
			flashController.setEvent(BlinkSource.modeTest) ; 
			if(!CameraManager.isFlashOn())
			 {
				// Copies the stored SMS on-pause, off-pause and blink count into CameraPreview's
				// static fields before startFlash runs.
				CameraPreview.flashOnMillis =  AppPreferences.getInstance(context).getAfterFlashOnPauseSms() ;
				CameraPreview.flashOffMillis = AppPreferences.getInstance(context).getAfterFlashOffPauseSms() ;
				CameraPreview.flashCount = AppPreferences.getInstance(context).getNofSms() ;     
					
		        flashController.startFlash() ;
		        Toast.makeText(getApplicationContext(), getResources().getString(R.string.Toastflashtest), Toast.LENGTH_LONG).show();
		        flashTestMenuItem.setIcon(R.drawable.flashteston) ;   
			 }
			 else
			 {
				 // Stopping raises CameraPreview's stop flag first, then calls stopFlash and
				 // resets the icon to off.
				 CameraPreview.stopRequested = true ;
	
				 flashController.stopFlash() ;
				 flashTestMenuItem.setIcon(R.drawable.flashtestoff) ;    
			 }
			
		    break ;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	return true ;
	}
	/**
	 * Leaving the screen stops any flash still on, whether this screen's test started it or not.
	 */
	protected void onPause() 
	{
		super.onPause() ;
		if (CameraManager.isFlashOn())
		{
			
	    	flashController.stopFlash() ;
		}
	}
	@Override
	protected void onResume() 
	{
		super.onResume() ;
		flashController.setEvent(BlinkSource.modeTest) ; 
		// flashTestMenuItem stays null until onCreateOptionsMenu has run, which can come after the
		// first onResume. The icon is refreshed here because onPause may have stopped the flash.
		if(flashTestMenuItem != null)
		{
			
			if(CameraManager.isFlashOn())
			{
				flashTestMenuItem.setIcon(flashOnIcon) ;  
			}
			else
			{
				flashTestMenuItem.setIcon(flashOffIcon) ; 
			}
		}
	}
}
