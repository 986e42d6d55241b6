/*
 * Main screen with one button that toggles the torch. onCreate clears the saved app and contact
 * lists when the stored version name differs from the installed one. It then sets the button to
 * send a toggle broadcast to TorchSwitch instead of driving the camera itself. The button's image
 * follows CameraManager.isFlashOn, both in onResume and through the static updateToggleIcon, which
 * TorchSwitch calls after each toggle. The camera permission is requested after every resume while
 * missing. The EasyPermissions callbacks open system settings after a permanent denial and close
 * the screen if the rationale is refused.
 */
package com.meltevel.flashblink;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.apprater.AppRater;
import com.meltevel.flashblink.personalize.Settings;
import com.meltevel.flashblink.services.AccessService;
import com.meltevel.flashblink.services.CameraManager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends SherlockActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

	/**
	 * Static so TorchSwitch can reach it through updateToggleIcon; it points at the button of the
	 * most recently created screen.
	 */
	private static Button toggleButton;

	Context appContext;
	String appVersion;
	String savedVersion;
    List<String> permissionList =new ArrayList();


    /**
     * Does nothing until onCreate has set the button, so it can be called before this screen
     * exists.
     */
    public static void updateToggleIcon() {
		if (toggleButton != null) {
			if (CameraManager.isFlashOn()) {
				toggleButton.setBackgroundResource(R.drawable.ic_flashlight_on);
			} else {
				toggleButton.setBackgroundResource(R.drawable.ic_flashlight_off);
			}
		}
	}



	/**
	 * Any difference between the saved and installed version strings triggers the reset, whether
	 * an upgrade or a downgrade.
	 */
	private void restoreSettingsIfUpdated() {
		savedVersion = AppPreferences.getInstance(appContext).getVersionNumber();

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;

		} catch (Exception e) {

		}
		// If getPackageInfo throws, appVersion stays null, the comparison is false, and the lists
		// are cleared.
		if (!savedVersion.equals(appVersion)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ToastRestoreSettings),
					Toast.LENGTH_LONG).show();
			AppPreferences.getInstance(appContext).setVersionNumber(appVersion);
			AppPreferences.getInstance(appContext).clearAppList();
			AppPreferences.getInstance(appContext).clearContactList();
			// The running service's package list is cleared too, so it stops acting on the apps
			// just removed from preferences.
			if (AccessService.isRunning()) {
				AccessService.clearPackages();
			}
		}
	}

	private void checkPermissions(){
		requestCameraPermission();
	}

    private void requestCameraPermission(){
        // Requests only when the permission is missing; request code 1 is the case that
        // onPermissionsDenied and onRationaleDenied handle.
        if(!EasyPermissions.hasPermissions(this,BlinkSource.cameraPermissions)){
            EasyPermissions.requestPermissions(this,getString(R.string.perm_rational_camera),1,BlinkSource.cameraPermissions);

        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the exit animation: no animation for the screen behind, and this one slides out at
		// the bottom.
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        appContext= this.getApplicationContext();

		restoreSettingsIfUpdated();

		toggleButton = (Button) findViewById(R.id.button1);
		toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override

			public void onClick(View v) {
				// The click sends the TOGGLE_FLASHLIGHT action to TorchSwitch, which treats it as
				// torch mode and then refreshes this button through updateToggleIcon.
				Intent i = new Intent(getApplicationContext(), TorchSwitch.class);
				i.setAction("com.meltevel.flashblink.TOGGLE_FLASHLIGHT");
				getApplicationContext().sendBroadcast(i);
				toggleButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Settings is added in code before R.menu.main is inflated, and its click opens the
		// Settings screen through its own listener.
		MenuItem settingsMenu = menu.add(getResources().getString(R.string.Settings));
		settingsMenu.setIcon(R.drawable.settings);

		getSupportMenuInflater().inflate(R.menu.main, menu);
		MenuItem share = menu.findItem(R.id.Share);
		share.setIcon(R.drawable.share);
		settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		settingsMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// If opening Settings fails, the error is logged and the click still counts as
				// handled.
				try {
					startActivity(new Intent(MainActivity.this, Settings.class));
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} catch (Exception e) {
					Log.e("ERROR", "problem while create" + e);
				}

				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.Share:
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// Shares the localized text followed by a link to the app's store page, through a
			// system chooser.
			i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.Sharevalue)+"- https://play.google.com/store/apps/details?id=com.meltevel.flashblink");
			startActivity(Intent.createChooser(i, getResources().getString(R.string.Share)));
			break;
		case R.id.moreapp:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/more/")));

			break;

		default:
			break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
        // Runs after every resume, so the request is repeated each time the screen returns while
        // the camera permission is missing.
        checkPermissions();

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
		super.onResume();
		AppRater.showRatingPromptIfDue(this);
		// Resyncs the button with the actual flash state each time the screen comes back.
		if (CameraManager.isFlashOn()) {

			toggleButton.setBackgroundResource(R.drawable.ic_flashlight_on);

		} else {
			toggleButton.setBackgroundResource(R.drawable.ic_flashlight_off);
		}
	}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode){
            case 1:
                // Only a permanent camera denial opens the app settings dialog; an ordinary denial
                // waits for the next resume to ask again.
                if(!EasyPermissions.hasPermissions(this,BlinkSource.cameraPermissions)
                        &&EasyPermissions.permissionPermanentlyDenied(this,Manifest.permission.CAMERA))
                new AppSettingsDialog.Builder(this).build().show();
                break;
        }
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        switch (requestCode){
            case 1:
                // Refusing the rationale while the camera permission is still missing closes the
                // screen.
                if(!EasyPermissions.hasPermissions(this,BlinkSource.cameraPermissions))
                    finish();
                break;
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }


}
