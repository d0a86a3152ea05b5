/*
 * Builds one game activity and one service with Robolectric and stands between them and the tests.
 * Commands the plug-in issues pile up as started-service intents until deliver hands them to the
 * service and runs the main looper. The reader methods then look at the notification, its applied
 * views, the service's MediaPlayer shadow and the Unity-tagged log. The constructor sets the media
 * and executor shadows before the activity starts, so a new host is built for every test.
 */
package com.ixsalio.nbmlib_001k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the hosts' part for the tests and the example: Android (Robolectric) launches the game's
 * activity and hands each intent that the plug-in starts to one MediaPlayerService; the Unity script
 * calls setContext on the plug-in object, as it does through JNI.
 */
class UnityHost {
    /**
     * The length, in ms, that every media source reports; idling the main looper this long carries
     * any track from its start point to its end.
     */
    static final int TRACK_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class);
    final ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class);
    final MainActivity plugin;
    /**
     * Counts delivered commands, so that each startCommand gets a new, rising start id.
     */
    private int startId;

    /** Makes every source play for TRACK_MS, launches the activity and calls setContext. */
    UnityHost() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so its results are in place before
        // deliver returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source, whatever its uri, reports a TRACK_MS duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // setup takes the activity from create through resume; the plug-in object is this
        // activity.
        plugin = activity.setup().get();
        // The service is created but not started, so every startCommand from deliver reaches this
        // one instance.
        service.create();
        setContext(plugin, plugin);
    }

    /** What the Unity script calls first, through JNI, which reaches private methods. */
    static void setContext(MainActivity plugin, Context context) throws Exception {
        Method setContext = MainActivity.class.getDeclaredMethod("setContext", Context.class);
        setContext.setAccessible(true);
        setContext.invoke(plugin, context);
    }

    /** SetMusicPlayList, then StartMusicPlayer at the same index, each handed to the service. */
    UnityHost start(String playList, int index, float startTime, int startStatus) {
        plugin.SetMusicPlayList(playList, index);
        deliver();
        plugin.StartMusicPlayer(index, startTime, startStatus);
        return deliver();
    }

    /**
     * Hands each started intent to the service, as Android would, and idles the main looper. It
     * follows each command: the plug-in reuses one Intent, which Robolectric records as it is.
     */
    UnityHost deliver() {
        // getNextStartedService removes the intent it returns and gives null once none are left,
        // which ends the loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // idle runs what is due now without moving the clock, so player positions stay where the
        // commands left them.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    Notification tray() {
        // Gives null when no notification with id 834 is posted, which the tests read as no tray.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(834);
    }

    /** The tray's RemoteViews applied to a real view tree. */
    View trayView() {
        // Throws if tray() is null, so call it only while the tray is shown; each call applies the
        // current notification anew.
        return tray().contentView.apply(app, new FrameLayout(app));
    }

    /** The tray's title, as its applied views show it. */
    String title() {
        return ((TextView) trayView().findViewById(R.id.txt_title)).getText().toString();
    }

    /** The name of the image that the tray's play/pause button shows: "play" or "pause". */
    String button() {
        ImageView button = trayView().findViewById(R.id.btn_play_pause);
        // getCreatedFromResId gives the drawable's resource id, and its entry name is the image's
        // resource name, such as play.
        return app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** Taps a view of the tray, as a person would, and hands the intent it sends to the service. */
    UnityHost tap(int viewId) {
        trayView().findViewById(viewId).performClick();
        return deliver();
    }

    /** What Unity's game objects received, as the stand-in logged it. */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        // Keeps only entries whose tag is exactly Unity, in log order. The list is empty if
        // nothing was sent, and last() cannot take an empty list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The service's private MediaPlayer, as Robolectric's shadow sees it. */
    ShadowMediaPlayer player() {
        try {
            // The field is read anew on every call, so after a track change this returns the new
            // player; a test that needs the old one must keep the shadow first. If the field is
            // renamed, every caller fails with an AssertionError.
            Field field = MediaPlayerService.class.getDeclaredField("player");
            field.setAccessible(true);
            return shadowOf((MediaPlayer) field.get(service.get()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
