/*
 * Top-level settings screen of credits, contact and web links. onCreate loads the XML preferences
 * and sets the title and summary of the contributor and developer entries. It then attaches click
 * listeners that open web pages in the browser or start an email chooser for contacting the
 * developer. Each listener returns true to mark the click handled. The home button goes back to
 * MainActivity, and an action bar item opens a support thread.
 */
package com.meltevel.flashblink.personalize;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.meltevel.flashblink.MainActivity;
import com.meltevel.flashblink.R;

// Settings.java - General Application Settings
public class Settings extends SherlockPreferenceActivity
{
    /**
     * Runs the default back handling, then swaps in the slide-back animation.
     */
    public void onBackPressed() 
	{
		super.onBackPressed() ;
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) ;
		finish() ;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings) ;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // findPreference returns null for a key absent from the XML, so every key used in onCreate
        // must exist or the next call on it fails.
        Preference contributor = getPreferenceScreen().findPreference("contributor") ;
        contributor.setTitle("Alex (pixelhelper)") ;
        // The title is a fixed string set in code, while the summary comes from string resources.
        contributor.setSummary(getResources().getString(R.string.Michael_help)) ;
        contributor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Log.i("Pref", "contributor Page");		
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.contributor.example/"));
				
				startActivity(intent);
				return true;
			}
		});
        Preference developer = getPreferenceScreen().findPreference("developer") ;
        developer.setTitle("Sam (sam_dev)") ;

        developer.setSummary(getResources().getString(R.string.DaRk_dOg_help)) ;
        // getPreferenceManager().findPreference searches the same inflated hierarchy by key as
        // getPreferenceScreen().findPreference above.
        getPreferenceManager().findPreference("Contactdev").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Log.i("Pref", "Contactdev");		
				// ACTION_SEND with type message/rfc822 narrows the chooser to apps that handle
				// email, and EXTRA_EMAIL prefills the recipient.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@flashblink.example" });
				try 
				{
					startActivity(Intent.createChooser(intent, "Send mail..."));
				} 
				catch (ActivityNotFoundException ex)
				{
					// When no app can send mail, the error is only logged, and the click still
					// counts as handled.
					Log.i("Pref", "Error while Contact developer");
				}
				return true;
			}
		});
       getPreferenceManager().findPreference("home").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
     		{
     			public boolean onPreferenceClick(Preference preference)
     			{
     				Log.i("Pref", "Home Page");		
     				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.flashblink.example/"));
     				
     				startActivity(intent);
     				return true;
     			}
     		});
       getPreferenceManager().findPreference("audastic").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Log.i("Pref", "Audastic");		
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/audastic/"));
				
				startActivity(intent);
				return true;
			}
		});
        // A second lookup of the developer key, whose title and summary were set above, adds its
        // click action of opening a web page.
        getPreferenceManager().findPreference("developer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Log.i("Pref", "developer Page");		
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/member.php?u=1000"));
				
				startActivity(intent);
				return true;
			}
		});
      
		}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	 // The support item opens the forum thread in the browser, with no custom transition.
    	 MenuItem support = menu.add(getResources().getString(R.string.Supportthread));
    	 support.setIcon(R.drawable.link) ; 
    	 support.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	 support.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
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
			// Home goes back to MainActivity, clearing the activities above it, and finishes this
			// screen with the slide animation.
			Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            onBackPressed() ;
            return true ;
	    default:
	        return super.onOptionsItemSelected(item);
		}

	}
}
