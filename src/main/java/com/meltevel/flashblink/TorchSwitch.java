/*
 * Broadcast receiver that toggles the torch for the app button, the shake feature and the home
 * screen widget. On Android O and later, each broadcast first requires permission to draw
 * overlays. It then tells FlashController which source asked and flips the flash based on
 * CameraManager.isFlashOn. Turning the torch on redraws the widget and, for shake toggles, can arm
 * an alarm that starts ShakeService with a self-stop extra. Turning it off cancels that alarm.
 * Every completed toggle ends by refreshing MainActivity's button.
 */
package com.meltevel.flashblink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.services.CameraManager;
import com.meltevel.flashblink.services.ShakeService;

import java.util.Calendar;

public class TorchSwitch extends BroadcastReceiver {
	AlarmManager alarmManager;
	Context context;
	/**
	 * Static, together with autoKillActive, so that a later broadcast handled by another receiver
	 * object can still cancel the alarm armed earlier.
	 */
	private static PendingIntent pendingKill;
	Intent selfStopIntent;
	/**
	 * A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so scheduling again
	 * replaces the earlier alarm.
	 */
	int requestCode = 7;
	static boolean autoKillActive = false;

	private FlashController flashController;

    /**
     * Sets the on or off image, reattaches the toggle intent to the same view, and hands the views
     * to TorchWidget.
     */
    private void updateWidget(Context context, boolean isOn) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.torchwidget);

        if (isOn) {
            remoteViews.setImageViewResource(R.id.imageView1, R.drawable.ic_widget_on);
        } else {
            remoteViews.setImageViewResource(R.id.imageView1, R.drawable.ic_widget_off);
        }

        // Register an onClickListener
        remoteViews.setOnClickPendingIntent(R.id.imageView1, TorchWidget.getToggleIntent(context));
        TorchWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

	public void scheduleAutoKill(int scheduleTimeInMinutes) {
		// Converts minutes to seconds for Calendar.add; the default 15 minutes gives 900 seconds
		// from now.
		final int scheduleTime=scheduleTimeInMinutes*60;
		selfStopIntent = new Intent(context, ShakeService.class);
		selfStopIntent.putExtra("mSelfstop", true);
		pendingKill = PendingIntent.getService(context, requestCode, selfStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, scheduleTime);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingKill);
		Log.i("TORCHSWITCH", "AutoKill Intialized for" + scheduleTime);
		autoKillActive = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Stored because scheduleAutoKill reads this field instead of taking a context parameter.
		this.context = context;

		flashController = FlashController.getInstance(this.context);

		if (alarmManager == null) {
			alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		}

		// Without overlay permission the toggle is dropped: a toast appears, and the overlay
		// settings screen opens as a new task, because a receiver's context has no activity task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!Settings.canDrawOverlays(context)) {
				Toast.makeText(context,context.getString(R.string.allow_floating_window),Toast.LENGTH_LONG).show();
				Intent grantIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + context.getPackageName()));
				grantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(grantIntent);
				return;
			}
		}

		// Both the plain and the shake toggle count as torch mode; any other action is treated as
		// a widget toggle.
		if (intent.getAction().equals("com.meltevel.flashblink.TOGGLE_FLASHLIGHT") || intent.getAction().equals("com.meltevel.flashblink.TOGGLE_FLASHLIGHT_WITHSHAKE")) {
			flashController.setEvent(BlinkSource.modeTorch);
		} else {
			flashController.setEvent(BlinkSource.modeTorchWidget);
		}

		if (CameraManager.isFlashOn()) {
			flashController.stopFlash();
			updateWidget(this.context, false);
			// Switching off cancels any pending auto-stop, so a later switch-on is not cut short
			// by the old alarm.
			if (autoKillActive && pendingKill != null) {
				pendingKill.cancel();
				alarmManager.cancel(pendingKill);
				Log.i("TORCHSWITCH", "AutoKill Ignored");
				autoKillActive = false;
				pendingKill = null;
			}
		} else {
			flashController.startFlash();
			updateWidget(this.context, true);
			// Auto-stop is armed only for shake toggles, and the AutokillShake extra defaults to
			// true: a shake intent without it still schedules the stop after AutkokillShaketime
			// minutes, or 15 if that extra is absent.
			if (intent.getAction().equals("com.meltevel.flashblink.TOGGLE_FLASHLIGHT_WITHSHAKE") &&
					intent.getBooleanExtra("AutokillShake", true)) {
				scheduleAutoKill(intent.getIntExtra("AutkokillShaketime", 15));
			}
		}

		MainActivity.updateToggleIcon();

	}
}
