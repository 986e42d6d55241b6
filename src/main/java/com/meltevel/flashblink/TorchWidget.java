/*
 * Draws every placed torch widget with an on or off image chosen from CameraManager's state, and
 * wires its tap to a broadcast to TorchSwitch. Any busy camera shows as on, since isFlashOn checks
 * only that the state is not idle.
 */
package com.meltevel.flashblink;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meltevel.flashblink.services.CameraManager;

/**
 * Home-screen torch switch: shows the torch state, and a tap toggles it through TorchSwitch.
 */
public class TorchWidget extends AppWidgetProvider {

    public static PendingIntent getToggleIntent(Context context) {
        Intent intent = new Intent(context, TorchSwitch.class);
        intent.setAction("com.meltevel.flashblink.TOGGLE_WIDGET");
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent; newer Android
        // versions require a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The same views go to all widget ids of this provider.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, TorchWidget.class)), remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.torchwidget);
        remoteViews.setImageViewResource(R.id.imageView1,
                CameraManager.isFlashOn() ? R.drawable.ic_widget_on : R.drawable.ic_widget_off);
        remoteViews.setOnClickPendingIntent(R.id.imageView1, getToggleIntent(context));
        pushWidgetUpdate(context, remoteViews);
    }
}
