package com.mitemex.android.in.bibleis;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Defines app widget's behavior.
 */
public class BibleAudioWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {

            // Set up the different button Intents that will be processed by AudioWidgetActivity if pressed.
            Intent playButtonIntent = new Intent(context, AudioWidgetActivity.class)
                .putExtra("start_bible_service", true)
                .putExtra("play_button_pressed", true)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            Intent forwardButtonIntent = new Intent(context, AudioWidgetActivity.class)
                .putExtra("start_bible_service", true)
                .putExtra("forward_button_pressed", true)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            Intent backButtonIntent = new Intent(context, AudioWidgetActivity.class)
                .putExtra("start_bible_service", true)
                .putExtra("back_button_pressed", true)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            
            Intent i = new Intent(context, BibleActivity.class).putExtra("from_player_notification", true);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.audio_widget);
            // The launch button opens BibleActivity as if from the player notification; its
            // request code 0 is shared with the play intent, but the two target different
            // activities, so neither PendingIntent replaces the other.
            views.setOnClickPendingIntent(R.id.btn_widget_launch, PendingIntent.getActivity(context, 0, i, 0));
            views.setOnClickPendingIntent(R.id.btn_audio_widget_play, PendingIntent.getActivity(context, 0, playButtonIntent, 0));
            // Play and pause share one intent, so AudioWidgetActivity sees the same
            // "play_button_pressed" extra for both and BibleService decides the toggle.
            views.setOnClickPendingIntent(R.id.btn_audio_widget_pause, PendingIntent.getActivity(context, 0, playButtonIntent, 0));
            // Forward and back use request codes 1 and 2 because their intents target the same
            // activity as play and differ only in extras; with equal request codes
            // PendingIntent.getActivity would hand back one shared PendingIntent and every button
            // would send the same extras.
            views.setOnClickPendingIntent(R.id.btn_audio_widget_forward, PendingIntent.getActivity(context, 1, forwardButtonIntent, 0));
            views.setOnClickPendingIntent(R.id.btn_audio_widget_back, PendingIntent.getActivity(context, 2, backButtonIntent, 0));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }
    
    /**
     * Shows pause while playing and play while stopped, so only one of the two buttons is visible
     * at a time. The partial RemoteViews is merged into the widget's views, so the click intents
     * and text set earlier are kept.
     */
    public static void setPlayButtonMode(Context context, int appWidgetId, boolean playMode){
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.audio_widget);
        if (playMode){
            remoteView.setViewVisibility(R.id.btn_audio_widget_pause, View.VISIBLE);
            remoteView.setViewVisibility(R.id.btn_audio_widget_play, View.GONE);
        } else {
            remoteView.setViewVisibility(R.id.btn_audio_widget_pause, View.GONE);
            remoteView.setViewVisibility(R.id.btn_audio_widget_play, View.VISIBLE);
        }
        updatePartially(context, appWidgetId, remoteView);
    }
    
    /**
     * Sets only the title text; as with the other setters, the rest of the widget is kept.
     */
    public static void setWidgetText(Context context, int appWidgetId, String text){
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.audio_widget);
        remoteView.setTextViewText(R.id.txt_audio_widget_title, text);
        updatePartially(context, appWidgetId, remoteView);
    }
    
    /**
     * Progress is in the same units as max; for example progress 30 with max 120 fills a quarter
     * of the bar. The bar is never indeterminate.
     */
    public static void setWidgetProgress(Context context, int appWidgetId, int progress, int max){
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.audio_widget);
        remoteView.setProgressBar(R.id.audio_widget_progress, max, progress, false );
        updatePartially(context, appWidgetId, remoteView);
    }

    /**
     * A partial update is merged into the widget's views (API 11 on); before API 11 only a full
     * update exists, which replaces them.
     */
    private static void updatePartially(Context context, int appWidgetId, RemoteViews remoteView){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteView);
        else
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteView);
    }
}
