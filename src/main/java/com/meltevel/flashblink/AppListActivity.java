/*
 * Lists installed applications in three tabs (downloaded, system, enabled) and lets the user
 * switch flash blinking on or off per app and tune its timing, persisting each choice through
 * AppPreferences and pushing it to AccessService whenever that service is running. onCreate
 * restores saved settings into selectedApps before starting LoadAppsTask, because loadApps reads
 * that map on its first pass. The first load queries PackageManager and caches the apps in
 * separate lists; later loads refill allApps from those caches according to the tab flags.
 * refreshAdapter then wraps allApps in a new AppAdapter. A tap enables or disables an app, while a
 * long press on an enabled app opens a seekbar dialog whose test button drives FlashController
 * through CameraPreview's static fields.
 */
package com.meltevel.flashblink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.flash.FlashSettingsCodec;
import com.meltevel.flashblink.personalize.AppSettings;
import com.meltevel.flashblink.personalize.Settings;
import com.meltevel.flashblink.services.AccessService;
import com.meltevel.flashblink.services.CameraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the SearchListener handed to SearchEditText in onCreateOptionsMenu, so search text
 * reaches onSearch.
 */
public class AppListActivity extends SherlockActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SearchListener {

	private ListView appList;
	private PackageManager packageManager;
	/**
	 * Rows currently shown; null means the installed-app scan has not run yet, which is what
	 * loadApps checks.
	 */
	private List<AppInfo> allApps = null;
	private List<AppInfo> systemApps = null;
	private List<AppInfo> downloadedApps = null;
	private  List<AppInfo> enabledApps = null;
	/**
	 * Select which cached list loadApps copies into allApps; showEnabledOnly takes priority over
	 * showDownloadedOnly.
	 */
	private boolean showDownloadedOnly = true;
	private boolean showEnabledOnly = false;
	/**
	 * App being edited in the long-press dialog, kept as a field so the dialog's OK callback can
	 * reach it.
	 */
	AppInfo selectedApp;
	/**
	 * Scratch values written by the dialog's seekbars; OK commits them to selectedApp and the test
	 * button copies them into CameraPreview.
	 */
	int onDuration,pauseDuration,repeatCount;
	/**
	 * Package name mapped to the settings string produced by FlashSettingsCodec.encode.
	 */
	HashMap<String, String> savedSettings = new HashMap<String, String>();
	/**
	 * Package name mapped to the AppInfo of every enabled app; filled from preferences in onCreate
	 * and updated by taps and the dialog.
	 */
	HashMap<String, AppInfo> selectedApps = new HashMap<String, AppInfo>();
	Drawable flashOnIcon;
	Drawable flashOffIcon;
	TabHost tabHost;
	AppAdapter adapter;
	Button testButton;
	private ProgressDialog progressDialog;
	private Context context;
	private FlashController flashController;

	
	/**
	 * Any exception from dismiss is logged and hide is tried instead; nothing is rethrown, so a
	 * null or detached dialog only produces log lines.
	 */
	private void dismissDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
				Log.e("AppListActivity", "Fail to dismiss Dialog: " + e);
			try {
				progressDialog.hide();
			} catch (Exception hideError) {
				Log.e("AppListActivity", "Fail to hide Dialog,try Again");
			}
		}
	}
	
	/**
	 * Indeterminate and not cancelable; every call replaces progressDialog, so only the latest
	 * dialog can be dismissed.
	 */
	private void showDialog() {
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Loading), true,
				false);
	}

	/**
	 * Each row fades in over 100 ms while sliding in from above; the 0.5 delay starts each row
	 * half an animation duration after the previous one.
	 */
	private void animateList() {
        AnimationSet set = new AnimationSet(true);
        
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);
        
        // Moves each row vertically from minus one of its own heights to its final position.
        animation = new TranslateAnimation(
             Animation.RELATIVE_TO_SELF, 0.0f,
             Animation.RELATIVE_TO_SELF, 0.0f,
             Animation.RELATIVE_TO_SELF, -1.0f,
             Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(50);
        set.addAnimation(animation);
        
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        appList.setLayoutAnimation(controller);
		
	}
	/**
	 * Runs on LoadAppsTask's background thread. On the first call every installed app except this
	 * package is sorted by label and split into systemApps or downloadedApps, each built with
	 * defaults of 380, 370 and 75. Only downloaded apps go into allApps, which suits the default
	 * first tab. Later calls skip the scan and refill allApps from the cached lists.
	 */
	public void loadApps() {
			ApplicationInfo appInfo;
			AppInfo appSimpleInfo;
			int appCount;
			Drawable appIcon;
			CharSequence appLabel;
			String packageName;
			
			
			if (allApps == null) {
				allApps = new ArrayList<AppInfo>();
				packageManager = getPackageManager();
				systemApps = new ArrayList<AppInfo>();
				downloadedApps = new ArrayList<AppInfo>();
				enabledApps = new ArrayList<AppInfo>();
				
				List<ApplicationInfo> apps = packageManager
						.getInstalledApplications(0);
				
				appCount = apps.size();
				// Sorting before the loop keeps every cached list in label order without sorting
				// each one later.
				Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(
	                    packageManager));
				
				for (int i = 0; i < appCount; i++) {
					appInfo = apps.get(i);
					
					// skip this app itself
					if (appInfo.packageName.equals("com.meltevel.flashblink")) {
						// This app's own package never gets a row.
						continue;
					}
					appLabel = packageManager.getApplicationLabel(appInfo);
					appIcon = packageManager.getApplicationIcon(appInfo);
					packageName = appInfo.packageName;
					// Same defaults that onItemClick applies when an app is switched on.
					appSimpleInfo = new AppInfo(packageName, appLabel, appIcon,380,
							370,75);
					// Entries restored in onCreate are built without an icon, so the icon is
					// attached here and that same instance goes into enabledApps. Saved packages
					// that are no longer installed never reach enabledApps.
					if(selectedApps.containsKey(packageName)){
						AppInfo sInfo=selectedApps.get(packageName);
						sInfo.setIcon(packageManager.getApplicationIcon(appInfo));
						selectedApps.put(sInfo.getPackageName(), sInfo);
						enabledApps.add(sInfo);
					}
					// Tests the FLAG_SYSTEM bit; any flags value with that bit set sends the app
					// to systemApps only, so system apps never appear in the first allApps.
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
						systemApps.add(appSimpleInfo);

					} else {
						downloadedApps.add(appSimpleInfo);
						allApps.add(appSimpleInfo);
					}

				}
			} else {
				// For example, the System tab sets both flags false, so allApps becomes a copy of
				// systemApps; the Enabled tab ignores showDownloadedOnly entirely.
				allApps.clear();
				if(!showEnabledOnly){
					if(!showDownloadedOnly){
						allApps.addAll(systemApps);
					}else{
						allApps.addAll(downloadedApps);
					}
				}else{
					allApps.addAll(enabledApps);
				}
			}

		
	}

	/**
	 * onPreExecute shows the progress dialog, doInBackground runs loadApps, and onPostExecute
	 * rebuilds the adapter and dismisses the dialog. A new task starts on creation and on every
	 * tab change.
	 */
	class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		/**
		 * Any exception from loadApps is swallowed, so finishLoading still builds an adapter over
		 * whatever allApps holds.
		 */
		protected Void loadInBackground(Void... params) {
			try{
			loadApps();
			}catch(Exception e){
				
			}
			return null;
		}

		protected void updateProgress(Void... values) {
			super.onProgressUpdate(values);
		}

		 /**
		  * Called on the UI thread through onPostExecute, which is required because refreshAdapter
		  * touches the ListView.
		  */
		 protected void finishLoading(Void result) {
			refreshAdapter();
			dismissDialog();
			super.onPostExecute(result);
		}

		 @Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			
			finishLoading(result);
		}
		
	}

	/**
	 * The filter is applied for every query, including "Exit"; that word additionally resets the
	 * adapter's filter and the list's text filter.
	 */
	@Override
	public void onSearch(String query) {
		if (adapter != null)
			adapter.getFilter().filter(query);
		if (query.equals("Exit") && adapter != null) {
			adapter.resetFilter();
			appList.clearTextFilter();
		}
	}

	/**
	 * A fresh adapter is built on each load over allApps and selectedApps, and the layout
	 * animation is reattached so the new rows animate in.
	 */
	public void refreshAdapter() {
			
			adapter=new AppAdapter(getApplicationContext(),
					R.layout.access_app_list_row, allApps, selectedApps);
			adapter.notifyDataSetChanged();
			appList.setAdapter(adapter);
			animateList();
			
	}

	/**
	 * Plays the slide-out transition for the closing screen, then finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		this.finish();
	}
	
	/**
	 * FlashController is switched to test mode here and again in onResume. Saved settings are
	 * restored before the first LoadAppsTask starts, because loadApps reads selectedApps.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.access_app_list);
		setTitle(getResources().getString(R.string.classtpartyapps));
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 flashController = FlashController.getInstance(getApplicationContext());
			flashController.setEvent(BlinkSource.modeTest);
		this.context = getApplicationContext();
		flashOnIcon = getResources().getDrawable(R.drawable.flashteston_black);
		flashOffIcon=getResources().getDrawable(R.drawable.flashtestoff_black);
		appList = (ListView) findViewById(R.id.list_app);
		tabHost = (TabHost) findViewById(R.id.tab_host);
		tabHost.setup();
		

		
		
			// Each stored value decodes as name, on time, pause time and count. Shorter results
			// trigger a toast showing the first field, while non-numeric fields would throw from
			// parseInt here.
			savedSettings = AppPreferences.getInstance(context).getAppList();
			if(!savedSettings.isEmpty()){
				for (Map.Entry<String, String> entry : savedSettings.entrySet()) {
				    String settings=entry.getValue();
				    String[] storedInfo=FlashSettingsCodec.getInstance().decode(settings);
				    if(storedInfo.length>=FlashSettingsCodec.getInstance().getFieldCount()){
				    	AppInfo sInfo=new AppInfo(entry.getKey(),storedInfo[0],Integer.parseInt(storedInfo[1]),Integer.parseInt(storedInfo[2]),Integer.parseInt(storedInfo[3]));
				    	selectedApps.put(entry.getKey(), sInfo);
				    }else{
				    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorflashsettingretrieval)+storedInfo[0], Toast.LENGTH_LONG).show();
				    }
				   
				}
			}

		

		// Tab ids are resource strings, and onTabChanged compares against the same strings to pick
		// the list.
		TabHost.TabSpec spec = tabHost.newTabSpec(getResources().getString(R.string.TabDownloaded));
		spec.setContent(R.id.tab1);
		spec.setIndicator(getResources().getString(R.string.TabDownloaded));

		TabHost.TabSpec tabSystem = tabHost.newTabSpec(getResources().getString(R.string.TabSystem));
		tabSystem.setIndicator(getResources().getString(R.string.TabSystem));
		tabSystem.setContent(R.id.tab2);

		TabHost.TabSpec tabEnabled = tabHost.newTabSpec(getResources().getString(R.string.TabEnabled));
		tabEnabled.setIndicator(getResources().getString(R.string.TabEnabled));
		tabEnabled.setContent(R.id.tab3);

		tabHost.addTab(spec);
		tabHost.addTab(tabSystem);
		tabHost.addTab(tabEnabled);
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Each branch sets both flags before starting a new load, so loadApps sees a
				// consistent pair.
				if (tabId.equals(getResources().getString(R.string.TabDownloaded))) {
					showDownloadedOnly = true;
					showEnabledOnly = false;
					new LoadAppsTask().execute();

				} else if (tabId.equals(getResources().getString(R.string.TabSystem))) {
					showDownloadedOnly = false;
					showEnabledOnly = false;
					new LoadAppsTask().execute();

				} else if (tabId.equals(getResources().getString(R.string.TabEnabled))) {
					showDownloadedOnly = false;
					showEnabledOnly = true;
					new LoadAppsTask().execute();
				}

			}
		});
		appList.setOnItemClickListener(this);
		appList.setOnItemLongClickListener(this);
		new LoadAppsTask().execute();
		
	}
	
	
	/**
	 * The extra action-bar item opens AppSettings with a slide transition; a failure to start it
	 * is logged and the click is still consumed.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		new SearchEditText(this, menu, this);
		MenuItem item = menu.add(getResources().getString(R.string.classtpartyapps));
		item.setIcon(R.drawable.thirdpartysettings);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {

					Intent intent = new Intent(AppListActivity.this,
							AppSettings.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				} catch (Exception e) {
					Log.e("ERROR", "problem while create" + e);
				}
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
		
	}
	/**
	 * The row's checkbox state, not selectedApps, decides whether the tap enables or disables.
	 * Enabling applies the defaults, colours the label cyan and shows count||on|pause, e.g.
	 * "75||380|370". It then stores the app in savedSettings, selectedApps, AppPreferences and
	 * enabledApps, and in AccessService if it runs.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView appLabel = view.findViewById(R.id.txt_app_name);
		CheckBox appCheckBox = view.findViewById(R.id.chk_app);
		final TextView speedDetails = view.findViewById(R.id.SpeedDetails);

		// A clickable or focusable checkbox inside a list row would take the touch itself, so the
		// row's item click could not toggle it.
		appCheckBox.setClickable(false);

		appCheckBox.setFocusable(false);

		AppInfo selectedApp = (AppInfo) parent.getItemAtPosition(position);

		if (!appCheckBox.isChecked()) {
			appCheckBox.setChecked(true);
			selectedApp.setFlashOn(380);
			selectedApp.setFlashOnPause(370);
			selectedApp.setFlashCount(75);
			appLabel.setTextColor(Color.CYAN);
			speedDetails.setText("75||380|370");
			savedSettings.put(selectedApp.getPackageName(),FlashSettingsCodec.getInstance()
					.encode(selectedApp.getName().toString(),selectedApp.getFlashOn(),selectedApp.getFlashOnPause(),selectedApp.getFlashCount()));
			selectedApps.put(selectedApp.getPackageName(), selectedApp);
			AppPreferences.getInstance(context).addAppToList(selectedApp.getPackageName(),
					selectedApp.getName().toString(), selectedApp.getFlashOn(),selectedApp.getFlashOnPause(),selectedApp.getFlashCount());
			enabledApps.add(selectedApp);
			if(AccessService.isRunning()){
				AccessService.addPackage(selectedApp);
			}
		} else {
			appCheckBox.setChecked(false);
			appLabel.setTextColor(Color.GRAY);
			speedDetails.setText("");
			savedSettings.remove(selectedApp.getPackageName());
			// selectedApps.remove returns the stored instance, which may be the restored object
			// rather than this row's, and that is the instance enabledApps holds.
			enabledApps.remove(selectedApps.remove(selectedApp.getPackageName()));
			AppPreferences.getInstance(context).removeAppFromList(selectedApp.getPackageName());
			// On the Enabled tab the row disappears at once instead of waiting for the next
			// reload.
			if(showEnabledOnly){
				adapter.removeApp(selectedApp);
			}
			if(AccessService.isRunning()){
				AccessService.removePackage(selectedApp.getPackageName());
			}
			
		}

	}

	/**
	 * Only checked rows open the dialog; the row object is swapped for the stored instance in
	 * selectedApps, so edits land on the object enabledApps shares. Returning true in every case
	 * keeps a tap from firing after the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		CheckBox appCheckBox = view.findViewById(R.id.chk_app);
		final TextView speedText = view.findViewById(R.id.SpeedDetails);
		if (appCheckBox.isChecked()) {
			selectedApp = (AppInfo) parent.getItemAtPosition(position);
			selectedApp = selectedApps.get(selectedApp.getPackageName());

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.seekpref, null);
			// OK commits the scratch values to the app, its row text, savedSettings, preferences
			// and AccessService; Cancel and dismissing both only set CameraPreview.stopRequested.
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.FlashLightControl))
					.setPositiveButton(getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									selectedApp.setFlashOn(onDuration);
									selectedApp.setFlashOnPause(pauseDuration);
									selectedApp.setFlashCount(repeatCount);
									speedText.setText(repeatCount+"||"+onDuration+"|"+pauseDuration);
									savedSettings.put(selectedApp.getPackageName(),
											FlashSettingsCodec.getInstance()
													.encode(selectedApp
															.getName()
															.toString(),
															selectedApp
																	.getFlashOn(), selectedApp.getFlashOnPause(),selectedApp.getFlashCount()));
									selectedApps.put(selectedApp.getPackageName(),
											selectedApp);
									AppPreferences.getInstance(context)
											.addAppToList(
													selectedApp.getPackageName(),
													selectedApp.getName()
															.toString(),
													selectedApp.getFlashOn(), selectedApp.getFlashOnPause(),selectedApp.getFlashCount());
									if(AccessService.isRunning()){
										AccessService.addPackage(selectedApp);
									}
								}
							})

					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									CameraPreview.stopRequested = true;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							CameraPreview.stopRequested = true;

						}
					}).setView(layout).create().show();
			SeekBar flashOnSeek = layout
					.findViewById(R.id.flashOnseekbar);
			SeekBar flashOnPauseSeek = layout
					.findViewById(R.id.flashOnPauseseekbar);
			SeekBar NOFSeekBar = layout
					.findViewById(R.id.NOFseekbar);
			// On and pause times range from 0 to 1000 and the count from 0 to 500.
			flashOnSeek.setMax(1000);
			flashOnPauseSeek.setMax(1000);
			NOFSeekBar.setMax(500);
			final TextView flashOnStatus = layout
					.findViewById(R.id.setFlashonsize);
			final TextView flashOnPauseStatus = layout
					.findViewById(R.id.setFlashonpausesize);
			final TextView NOFTextView=layout
					.findViewById(R.id.setNOFsize);
			 testButton = layout
					.findViewById(R.id.btnspeedtest);
			 
			// Progress is set before any listener is attached. A stored value above the maximum,
			// e.g. 1200, shows the bar at 1000 while onDuration stays 1200 until the bar moves.
			flashOnSeek.setProgress(selectedApp.getFlashOn());
			flashOnStatus.setText(getResources().getString(R.string.flahlightoncustom)
					.concat(String.valueOf(selectedApp.getFlashOn())));
			flashOnPauseSeek.setProgress(selectedApp.getFlashOnPause());
			flashOnPauseStatus.setText(getResources().getString(R.string.flahlightpausecustom)
					.concat(String.valueOf(selectedApp.getFlashOnPause())));
			NOFSeekBar.setProgress(selectedApp.getFlashCount());
			NOFTextView.setText(getResources().getString(R.string.flahlightNOFcustom)
					.concat(String.valueOf(selectedApp.getFlashCount())));
			
			
			// Seeding the scratch fields lets OK keep the current values when no bar is touched.
			onDuration=selectedApp.getFlashOn();
			pauseDuration=selectedApp.getFlashOnPause();
			repeatCount=selectedApp.getFlashCount();

			
			flashOnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromTouch) {

					onDuration = progress;
					flashOnStatus.setText(getResources().getString(R.string.flahlightoncustom)
							.concat(String.valueOf(progress)));

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}

			});
			flashOnPauseSeek
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromTouch) {

							pauseDuration = progress;
							flashOnPauseStatus.setText(getResources().getString(R.string.flahlightpausecustom)
									.concat(String.valueOf(progress)));

						}

						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						public void onStopTrackingTouch(SeekBar seekBar) {

						}

					});
			
			NOFSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromTouch) {
					repeatCount=progress;
					NOFTextView.setText(getResources().getString(R.string.flahlightNOFcustom)
							.concat(String.valueOf(progress)));
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					
				}
				
			});
			// When the flash is off, the current scratch values go into CameraPreview's static
			// fields before startFlash, so a test uses unsaved dialog settings. Otherwise the
			// button sets stopRequested and stops the flash.
			testButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					flashController.setEvent(BlinkSource.modeTest);
					if (!CameraManager.isFlashOn()) {
						try {
							CameraPreview.flashOnMillis=onDuration;
							CameraPreview.flashOffMillis=pauseDuration;
							CameraPreview.flashCount=repeatCount;
							testButton.setText(getResources().getString(R.string.flashteston));
							flashController.startFlash();
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.Toastflashtest),
									Toast.LENGTH_LONG).show();
							// setCompoundDrawables uses the drawable's own bounds, so they must be
							// set first; this gives a 30 by 30 icon.
							flashOnIcon.setBounds(0, 0, 30, 30);
						    testButton.setCompoundDrawables(null,null,flashOnIcon,null );
							
						} catch (Exception e) {
				        	e.printStackTrace();
						}
						

					} else {
						CameraPreview.stopRequested = true;
						flashController.stopFlash();
						flashOffIcon.setBounds(0, 0, 30, 30);
						testButton.setText(getResources().getString(R.string.flashtestoff));
						testButton.setCompoundDrawables(null,null,flashOffIcon,null );
						
					}
					
				}
			});
		}
		return true;
	}
	/**
	 * Home starts Settings with CLEAR_TOP and then runs onBackPressed, which finishes this screen
	 * with the slide-out transition.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
	
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked
	        intent = new Intent(this, Settings.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        onBackPressed();
	        return true;
	 
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops a running flash when the screen leaves the foreground, so a test blink does not
		// continue in the background.
		if(CameraManager.isFlashOn()){
		flashController.stopFlash();
		}
	}
	/**
	 * Each resume checks AccessService again. If it is not running, Cancel or dismissing the
	 * prompt closes this screen, while OK opens the system accessibility settings.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		flashController.setEvent(BlinkSource.modeTest);
		if(!AccessService.isRunning()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.AccessibilityPermisson));
			builder.setMessage(getResources().getString(R.string.AccessibilityPermisson_summary));
			builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            finish();
		        }
		    });
			builder.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	
			    	startActivityForResult(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
		        }
		    });
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			});
			 builder.show();
		}
		// testButton is only set once a long-press dialog has opened; its label and icon are then
		// synced to the flash state, which may have changed while the screen was hidden.
		if(testButton!=null){
			if(CameraManager.isFlashOn()){
				testButton.setText(getResources().getString(R.string.flashteston));
				flashOnIcon.setBounds(0, 0, 30, 30);
			    testButton.setCompoundDrawables(null,null,flashOnIcon,null );
			}else{
				flashOffIcon.setBounds(0, 0, 30, 30);
				testButton.setText(getResources().getString(R.string.flashtestoff));
				testButton.setCompoundDrawables(null,null,flashOffIcon,null );
			}
		}
		
	}

}
