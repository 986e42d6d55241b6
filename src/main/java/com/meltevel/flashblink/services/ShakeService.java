/*
 * Keeps a shake detector running and turns each shake into a torch toggle broadcast to
 * TorchSwitch, with optional sound and vibration. onCreate puts the service in the foreground on
 * API 26 and later and registers ShakeBootReceiver for screen on and off. Those broadcasts start
 * the service again with a screenOff extra, and handleStartIntent then unregisters the sensor on
 * screen off and registers it otherwise. An enabled extra, honoured only while the keyguard is not
 * in restricted input mode, switches the receiver component and stops the service when false. A
 * start with mSelfstop instead toggles the torch off if it is on.
 */
package com.meltevel.flashblink.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.R;
import com.meltevel.flashblink.RingerProfile;
import com.meltevel.flashblink.ShakeDetector;
import com.meltevel.flashblink.TorchSwitch;
import com.meltevel.flashblink.flash.ComponentToggler;
import com.meltevel.flashblink.receivers.ShakeBootReceiver;

public class ShakeService extends Service implements ShakeDetector.ShakeListener {

    String logTag = "ShakeService";
    private Vibrator vibrator;
    public NotificationManager notificationManager;
    private ShakeDetector shakeDetector;
    private KeyguardManager keyguardManager;
    private BroadcastReceiver shakeReceiver;

    /**
     * Static, created lazily in handleStartIntent and released and nulled in onDestroy.
     */
    private static MediaPlayer shakeSound;
    /**
     * Guards registerSensor, so repeated screen-on starts do not start the detector twice.
     */
    private boolean sensorRegistered;

    private boolean autoKillOnShake = true;
    /**
     * Defaults to 15 but is overwritten from the preference on each shake. The auto-stop toast
     * shows the last value read, or 15 if this instance has seen no shake.
     */
    private int autoKillMinutes = 15;


    /**
     * On API 26 and later, startForegroundService requires the service to call startForeground
     * soon after, and onCreate does so on the same API levels.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    private void setShakeBootReceiverEnabled(boolean enabled) {
        ComponentToggler toggler = ComponentToggler.getInstance(getApplicationContext());
        toggler.setComponentEnabled(ShakeBootReceiver.class, enabled);
    }

    private void registerSensor(){
        Log.i(logTag, "registerSensor");
        if (!sensorRegistered) {

            if (shakeDetector == null) {
                shakeDetector = new ShakeDetector(this);
            }
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Sensitivity is read only here, so a changed preference takes effect after an
            // unregister and re-register, for example after the screen goes off and on.
            shakeDetector.start(sensorManager,AppPreferences.getInstance(getApplicationContext()).getShakeSensitivity());
            sensorRegistered = true;
        }
    }

    private void unregisterSensor() {
        Log.i(logTag, "unregisterSensor");
        if (shakeDetector != null) {

            shakeDetector.stop();
            // The detector is dropped so the next registerSensor builds a new one.
            shakeDetector = null;
        }
        sensorRegistered = false;

        // Fetched again on the next handleStartIntent.
        keyguardManager = null;
    }


    @Override
    public void onShake() {
        Log.d(logTag, "SHAKE DETECTED");

        Intent torchIntent = new Intent(getApplicationContext(), TorchSwitch.class);
        torchIntent.setAction("com.meltevel.flashblink.TOGGLE_FLASHLIGHT_WITHSHAKE");
        autoKillMinutes = AppPreferences.getInstance(getApplicationContext()).getShakeServiceAutoStop();
        // The extras carry the auto-stop flag, which is always true here, and the preference
        // minutes, under the key names as written.
        torchIntent.putExtra("AutokillShake",autoKillOnShake);
        torchIntent.putExtra("AutkokillShaketime",autoKillMinutes);
        getApplicationContext().sendBroadcast(torchIntent);

        // The player exists only if the sound preference was on at some start, so turning the
        // preference on alone plays nothing until the next start.
        if (AppPreferences.getInstance(getApplicationContext()).isShakeModeSound() &&
                !RingerProfile.getInstance(getApplicationContext()).isSilentMode() && shakeSound != null) {
            shakeSound.start();
        }
        if (this.vibrator != null && AppPreferences.getInstance(getApplicationContext()).isShakeModeVibrate()) {
            // Vibrates for 300 ms. The vibrator is fetched only if the vibrate preference was on
            // at a start.
            this.vibrator.vibrate(300);
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel channel = new NotificationChannel(
                    "FBShakeService", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT );

            // The channel has no sound, so the ongoing notification appears silently.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this, "FBShakeService");
            builder.setContentTitle(getString(R.string.prefifshake))
                    .setSubText(getString(R.string.prefifshake_summary))
                    .setSmallIcon(R.drawable.icon);


            Notification notification = builder.build();

            startForeground(101, notification);
        }


        try {
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Screen on and off broadcasts reach only receivers registered at runtime, which is
            // why the receiver is registered here.
            shakeReceiver = new ShakeBootReceiver();
            registerReceiver(shakeReceiver, screenFilter);
        } catch (Exception e){
            Log.e(logTag, "Error registring receiver:" + e.getMessage());

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering, stopping the detector and releasing the player share one try block.
            // An exception skips the remaining steps and is only logged.
            if (shakeReceiver != null) {
                unregisterReceiver(shakeReceiver);
            }

            shakeReceiver = null;

            unregisterSensor();
            if (shakeSound != null) {
                shakeSound.reset();
                shakeSound.release();
                shakeSound = null;
            }
        } catch (Exception e) {

            Log.e(logTag, e.toString());
        }
    }


    public void handleStartIntent(Intent intent) {


        // Registers again when onCreate's attempt failed and left the field null.
        if(shakeReceiver == null){
            try {
                //Create the filter
                IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                shakeReceiver = new ShakeBootReceiver();
                registerReceiver(shakeReceiver, screenFilter);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // make sure we start the shake sound when the service is initialized
        // or when the preference has been changed
        if (shakeSound == null && AppPreferences.getInstance(getApplicationContext()).isShakeModeSound()) {
            shakeSound = MediaPlayer.create(this, R.raw.shake);
        }

        // make sure we start the vibrator object when the service is initialized
        // or when the preference has been changed
        if (this.vibrator == null && AppPreferences.getInstance(getApplicationContext()).isShakeModeVibrate()) {
            this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        try {
            Bundle extras = intent.getExtras();
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // While the device is locked, the enabled extra is ignored and only the screen-off
            // handling below runs.
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                if (extras != null && extras.containsKey("enabled")) {
                    boolean on = intent.getBooleanExtra("enabled", true);
                    setShakeBootReceiverEnabled(on);
                    if (!on) {
                        // Returning skips the sensor handling, since the service is stopping.
                        stopSelf();
                        return;
                    }
                }
            }
            // ShakeBootReceiver sets this true only for screen-off broadcasts, so the detector is
            // released while the screen is off.
            if (intent.getBooleanExtra("screenOff", false)) {
                unregisterSensor();

            } else {
                if (!intent.getBooleanExtra("screenOff", false)) {
                    registerSensor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After any failure the detector is released, so the sensor is off rather than in an
            // unknown state.
            unregisterSensor();

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            // An auto-stop start skips handleStartIntent, so sensor registration and the receiver
            // stay as they are.
            if (intent.getBooleanExtra("mSelfstop",false)) {
                Log.i( logTag,"AutoKill trigger");
                // The broadcast toggles rather than sets the torch, so it is sent only when the
                // flash is on, to turn it off.
                if(CameraManager.isFlashOn() ){
                    Intent torch = new Intent(getApplicationContext(), TorchSwitch.class);
                    torch.setAction("com.meltevel.flashblink.TOGGLE_FLASHLIGHT");
                    getApplicationContext().sendBroadcast(torch);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Toastshakeautokill) + ": " +  this.autoKillMinutes + " min", Toast.LENGTH_LONG).show();
                }
            }
            else handleStartIntent(intent);

        } else {
            // A null intent is treated as an error: a toast is shown and the service stops itself.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Toastshakeserviceerror), Toast.LENGTH_LONG).show();
            stopSelf();
        }
        // Asks the system to restart the service with the last delivered intent if its process is
        // killed.
        return Service.START_REDELIVER_INTENT;
    }
}
