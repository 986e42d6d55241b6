/*
 * Decides when to ask the user to rate the app, and shows that dialog. Each call to
 * showRatingPromptIfDue counts as one launch in AppPreferences and records the time of the first
 * one. Once there have been at least ten launches and three days have passed since that first
 * time, it calls showRatePrompt. The dialog's rate and no-thanks buttons set the don't-show-again
 * flag, which stops all later counting and prompting; the later button changes nothing.
 */
package com.meltevel.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.meltevel.flashblink.R;

/**
 * Asks the user to rate the app on the Play Store.
 */
public class AppRater {

    public static void showRatingPromptIfDue(final Context context) {
        if (AppPreferences.getInstance(context).isDontShowAgain()) {
            return;
        } else {
            // Incremented and saved on every call while the flag is unset, including the call that
            // records the first launch date, so on a fresh install that call leaves the count at
            // 1.
            Long launchCount = AppPreferences.getInstance(context).getLaunchCount();
            launchCount++;
            AppPreferences.getInstance(context).setLaunchCount(launchCount);
            Long firstLaunchDate = AppPreferences.getInstance(context).getFirstLaunchDate();
            // A stored date of 0 means no first launch is recorded yet. That first call only
            // records the time and shows no prompt.
            if (firstLaunchDate != 0) {

                    // Three days is 259,200,000 ms, so a first launch at time T allows the prompt
                    // from T + 259200000 on.
                    Long triggerDate = firstLaunchDate
                            + (3L * 24L * 60L * 60L * 1000L);
                    // Both conditions must hold: ten launches within one day still wait for day
                    // three, and one launch a week prompts on the tenth. Because Later leaves the
                    // flag unset and the count stays past 10, every later call shows the prompt
                    // again.
                    if (launchCount >= 10
                            && System.currentTimeMillis() >= triggerDate) {
                        // Show the rate prompt.
                        AppRater.showRatePrompt(context);
                    }


            } else {
                AppPreferences.getInstance(context).setFirstLaunchDate(System.currentTimeMillis());
            }
        }
    }

    public static void showRatePrompt(final Context context) {
        String rate = context.getResources().getString(R.string.titlerate);
        String message = context.getResources().getString(R.string.messagerate);
        String okRate = context.getResources().getString(R.string.okrate);
        String Norate = context.getResources().getString(R.string.Norate);
        String laterrate = context.getResources().getString(R.string.laterrate);
                    final AlertDialog.Builder alertDlg = new AlertDialog.Builder(
                            context);
                    alertDlg.setTitle(rate);
                    alertDlg.setMessage(message);
                    alertDlg.setPositiveButton(okRate,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The flag is set before opening the store, so the prompt
                                    // stays off even when neither store link can be opened.
                                    AppPreferences.getInstance(context).setDontShowAgain(true);
                                    try {
                                        // The store-app link is tried first;
                                        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a
                                        // context that is not an activity.
                                        context.startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=com.example.flashblink"))
                                                .setFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK));

                                    } catch (final ActivityNotFoundException e) {
                                        Log.e("AppRater",
                                                "Play Store Not installed"
                                                        + e.toString());
                                        // When no app handles the store link, the same listing is
                                        // opened through its web address instead.
                                        context.getApplicationContext()
                                                .startActivity(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("http://play.google.com/store/apps/details?id=com.example.flashblink"))
                                                        .setFlags(
                                                                Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }

                                }
                            });
                    alertDlg.setNegativeButton(Norate,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    AppPreferences.getInstance(context).setDontShowAgain(true);

                                }
                            });
                    // Later only dismisses the dialog and saves nothing, so the next qualifying
                    // launch asks again.
                    alertDlg.setNeutralButton(laterrate,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });
                    alertDlg.create().show();

    }

}
