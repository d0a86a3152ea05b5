/*
 * Shows and updates the ongoing notification that controls MediaPlayerService. Each update cancels
 * any pending build and runs a new AsyncTask. onPreExecute builds a notification on the UI thread
 * and puts the service in the foreground once, doInBackground sets the play or pause icon and the
 * title, and onPostExecute posts the result under the same ID so it replaces the old one. The tray
 * buttons send PendingIntents back to the service using the actions in CommandActions.
 * removeMediaPlayerTray leaves the foreground and removes the notification.
 */
package com.ixsalio.nbmlib_001k;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class MediaPlayerTray {
    private static String TAG = "Unity Android Tray >";

    private MediaPlayerService mService;
    /**
     * True from the first startForeground until removal, so later updates only call notify.
     */
    private boolean isForeground;

    /**
     * One ID serves both startForeground and notify, so every update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_PLAYER_ID = 834;

    private NotificationManager mNotificationManager = null;
    private NotificationManagerBuilder mNotificationManagerBuilder = null;

    private String mFileTitle;

    public MediaPlayerTray(MediaPlayerService service) {
        Log.d(TAG, "--> Set MediaPlayerTray");
        mService = service;
        mNotificationManager = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void updateMediaPlayerTray(String title) {
        Log.d(TAG, "--> updateMediaPlayerTray : " + title);
        // Cancels the previous build so that an older task cannot post its notification after this
        // one.
        cancel();

        mFileTitle = title;
        mNotificationManagerBuilder = new NotificationManagerBuilder();
        mNotificationManagerBuilder.execute();
    }

    public void removeMediaPlayerTray() {
        Log.d(TAG, "--> removeMediaPlayerTray !!");
        cancel();

        // Passing true also removes the notification posted under the foreground ID.
        mService.stopForeground(true);
        isForeground = false;
    }

    private void cancel() {
        if (mNotificationManagerBuilder != null) {
            // A cancelled task skips onPostExecute, and the cancel flag lets the removal posted
            // from updateRemoteView see it.
            mNotificationManagerBuilder.cancel(true);
            mNotificationManagerBuilder = null;
        }
    }

    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null)
        {
            // Looks for a fixed process name among the running processes and reports false when
            // the list is null.
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                Log.d(TAG, "--> Activity : " + processInfo.processName);
                if (processInfo.processName.equals("com.ixsalio.nbmplayer_001k")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These strings are the intent actions that onStartCommand compares against.
     */
    public class CommandActions {
        public static final String TOGGLE_PLAY = "TOGGLE_PLAY";
        public static final String FORWARD = "FORWARD";
        public static final String REWIND = "REWIND";
    }

    private class NotificationManagerBuilder extends AsyncTask<Void, Void, Notification> {
        private PendingIntent mMainPendingIntent;
        private RemoteViews mRemoteViews;
        private Notification.Builder mNotificationBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Intent mainActivity = new Intent(mService, UnityPlayerActivity.class);
            // Tapping the notification opens UnityPlayerActivity.
            mMainPendingIntent = PendingIntent.getActivity(mService, 0, mainActivity, 0);

            mRemoteViews = createRemoteView(R.layout.player_tray);

            mNotificationBuilder = new Notification.Builder(mService);
            mNotificationBuilder.setSmallIcon(R.drawable.ic_player_tray_00)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(mMainPendingIntent)
                    .setContent(mRemoteViews);

            Notification notification = mNotificationBuilder.build();

            notification.priority = Notification.PRIORITY_MAX;
            notification.contentIntent = mMainPendingIntent;

            // Only the first build enters the foreground, and later builds are shown through
            // onPostExecute.
            if (!isForeground) {
                isForeground = true;
                mService.startForeground(NOTIFICATION_PLAYER_ID, notification);
            }
        }

        @Override
        protected Notification doInBackground(Void... params) {
            // Runs off the UI thread using the views made in onPreExecute, and the icon and title
            // are set on those views below.
            mNotificationBuilder.setContent(mRemoteViews);
            mNotificationBuilder.setContentIntent(mMainPendingIntent);
            mNotificationBuilder.setPriority(Notification.PRIORITY_MAX);

            Notification notification = mNotificationBuilder.build();
            updateRemoteView(mRemoteViews, notification);
            return notification;
        }

        @Override
        protected void onPostExecute(final Notification notification) {
            super.onPostExecute(notification);
            try {
                // A failure to post is caught and logged, so it does not propagate out of the
                // task.
                mNotificationManager.notify(NOTIFICATION_PLAYER_ID, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private RemoteViews createRemoteView(int layoutId) {
            RemoteViews remoteView = new RemoteViews(mService.getPackageName(), layoutId);

            // These intents carry no "action" extra, so onStartCommand dispatches them by their
            // intent action. The package makes them explicit, and the manifest's filter resolves
            // them to MediaPlayerService.
            Intent actionTogglePlay = new Intent(CommandActions.TOGGLE_PLAY).setPackage(mService.getPackageName());
            Intent actionForward = new Intent(CommandActions.FORWARD).setPackage(mService.getPackageName());
            Intent actionRewind = new Intent(CommandActions.REWIND).setPackage(mService.getPackageName());

            int requestCode = 0;

            // All three use request code 0 but differ in action, so each one is a separate
            // PendingIntent.
            PendingIntent togglePlay = PendingIntent.getService(mService, requestCode, actionTogglePlay, 0);
            PendingIntent forward = PendingIntent.getService(mService, requestCode, actionForward, 0);
            PendingIntent rewind = PendingIntent.getService(mService, requestCode, actionRewind, 0);

            remoteView.setOnClickPendingIntent(R.id.btn_play_pause, togglePlay);
            remoteView.setOnClickPendingIntent(R.id.btn_forward, forward);
            remoteView.setOnClickPendingIntent(R.id.btn_rewind, rewind);

            return remoteView;
        }

        private void updateRemoteView(RemoteViews remoteViews, Notification notification) {
            // The icon shows pause while playing and play otherwise. If the process check fails,
            // the tray is removed instead, on the UI thread that owns the tray's state, and only
            // while this update is still the current one.
            if(mService != null && isAppRunning(mService)){
                if (mService.isPlaying()) {
                    remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.pause);
                } else {
                    remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.play);
                }

                remoteViews.setTextViewText(R.id.txt_title, mFileTitle);
            }
            else{
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            removeMediaPlayerTray();
                        }
                    }
                });
            }

        }
    }
}
