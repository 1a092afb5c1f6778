/*
 * Sets up every placed RAM widget: each update builds one RemoteViews whose touch area starts
 * RAMCleanerService through a PendingIntent, then applies that same view to each given widget id.
 */
package com.evdefen.rambooster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class RAMWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (appWidgetIds.length == 0) {
			return;
		}
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_ram);

		Intent intentOpen = new Intent(context, RAMCleanerService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates and
		// refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.touchCleanerWidget, pendingIntent);
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}

	}

}
