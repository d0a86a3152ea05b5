/*
 * Drives the plug-in through one scenario per job, each on a fresh UnityHost. Each test calls the
 * plug-in's public methods or taps the tray, and UnityHost.deliver hands the intents they started
 * to the one service. The asserts then read back the service's MediaPlayer shadow, the
 * notification with id 834, the locks and the Unity-tagged log. The service sees a plug-in call
 * only once deliver passes its intent on, so every command is followed by deliver or is made
 * through start or tap, which deliver by themselves. The clock moves only where a test idles the
 * main looper for a set time.
 */
package com.ixsalio.nbmlib_001k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** One test for each job in JOBS.md, started as the job is. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * Playlists in the form the plug-in takes them: a JSON array of [title, uri] pairs. They are
     * package-visible so that PluginRulesTest can import them.
     */
    static final String TWO = "[[\"Song A\",\"a.mp3\"],[\"Song B\",\"b.mp3\"]]";
    static final String THREE = "[[\"Song A\",\"a.mp3\"],[\"Song B\",\"b.mp3\"],[\"Song C\",\"c.mp3\"]]";

    private UnityHost host;

    @Before
    public void launch() throws Exception {
        host = new UnityHost();
    }

    /**
     * Newest message in the list; the list must not be empty, or get(-1) throws
     * IndexOutOfBoundsException.
     */
    static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void pingReachesUnity() {
        host.plugin.RequestMessage();
        assertEquals("PluginGameObject.OnMessageReceived(\"Hello, World!\")", last(UnityHost.unity()));
    }

    @Test
    public void pluginObjectIsOneAndReachesTheService() throws Exception {
        // Two getInstance calls must give the same object. That object then gets the launched
        // activity as its context, as the Unity script's setContext would give it, and the tray
        // showing the chosen track proves its commands reached the service.
        MainActivity plugin = MainActivity.getInstance();
        assertSame(plugin, MainActivity.getInstance());
        UnityHost.setContext(plugin, host.plugin);
        plugin.SetMusicPlayList(TWO, 1);
        host.deliver();
        plugin.StartMusicPlayer(1, 1f, 0);
        host.deliver();
        assertEquals("Song B", host.title());
    }

    @Test
    public void playlistHoldsTracksAndIndex() {
        host.start(THREE, 2, 1f, 0);
        // Index 2 of THREE is the third pair, so both the data source and the tray title come from
        // it.
        assertEquals(toDataSource("c.mp3"), host.player().getDataSource());
        assertEquals("Song C", host.title());
    }

    @Test
    public void startTakesLocksAndPlaysFromStartTimeWithTray() {
        // A start time of 5.0 is expected to leave the player at 4800 ms, and since nothing idles
        // the clock afterwards, the position is still 4800 when the assert reads it.
        host.start(TWO, 1, 5.0f, 0);
        assertTrue(host.plugin.wifiLock.isHeld());
        assertTrue(host.plugin.wakeLock.isHeld());
        assertEquals(State.STARTED, host.player().getState());
        assertEquals(4800, host.player().getCurrentPositionRaw());
        // 834 is the id under which the service posts its foreground notification, the same id
        // that UnityHost.tray looks up.
        assertEquals(834, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertEquals("Song B", host.title());
        assertEquals("pause", host.button());
    }

    @Test
    public void stopReleasesLocksAndPlayerAndAnswersUnity() {
        host.start(TWO, 1, 5.0f, 0);
        // Kept before Stop, so that the asserts check the very objects that were in use, whatever
        // the fields hold afterwards.
        WifiManager.WifiLock wifiLock = host.plugin.wifiLock;
        PowerManager.WakeLock wakeLock = host.plugin.wakeLock;
        ShadowMediaPlayer player = host.player();
        host.plugin.StopMusicPlayer();
        host.deliver();
        assertFalse(wifiLock.isHeld());
        assertFalse(wakeLock.isHeld());
        // The answer lists index 1, the 4800 ms position and 0.
        assertEquals("<Player>.OnApplicationResumeCallback(\"[1,4800,0]\")", last(UnityHost.unity()));
        assertEquals(State.END, player.getState());
        assertNull(host.tray());
        host.plugin.StopMusicPlayer();
        host.deliver();
        // A second Stop, with the player already ended, still answers, now with position 0 and 1
        // as the last field.
        assertEquals("<Player>.OnApplicationResumeCallback(\"[1,0,1]\")", last(UnityHost.unity()));
    }

    @Test
    public void exitRemovesTrayAndKeepsPlaying() {
        host.start(TWO, 0, 1f, 0);
        PowerManager.WakeLock wakeLock = host.plugin.wakeLock;
        host.plugin.ExitMusicPlayer();
        host.deliver();
        assertFalse(wakeLock.isHeld());
        assertNull(host.tray());
        // Exit drops the tray and the foreground state, but unlike Stop it leaves the player
        // started and the playlist running.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals(State.STARTED, host.player().getState());
        // Every source lasts TRACK_MS, so idling that long from any start point reaches the end of
        // a.mp3 and the move to b.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnityHost.TRACK_MS));
        assertEquals(toDataSource("b.mp3"), host.player().getDataSource());
        assertEquals(State.STARTED, host.player().getState());
    }

    @Test
    public void gameClosingExits() {
        host.start(TWO, 0, 1f, 0);
        PowerManager.WakeLock wakeLock = host.plugin.wakeLock;
        // Destroying the activity is expected to act as ExitMusicPlayer does.
        host.activity.destroy();
        host.deliver();
        assertFalse(wakeLock.isHeld());
        assertNull(host.tray());
        assertEquals(State.STARTED, host.player().getState());
    }

    @Test
    public void trayPlayPausePausesAndResumesWhereItPaused() {
        host.start(TWO, 0, 5.0f, 0);
        // Worked numbers: playing from 4800 ms for 1 s reaches 5800 ms at the pause. The 3 s spent
        // paused add nothing, so play resumes at 5800.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.tap(R.id.btn_play_pause);
        assertEquals(State.PAUSED, host.player().getState());
        // Pausing sends "1" to Unity and resuming sends "0"; the button shows play while paused
        // and pause while playing.
        assertEquals("<Player>.DeviceStatusCallback(\"1\")", last(UnityHost.unity()));
        assertEquals("play", host.button());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.tap(R.id.btn_play_pause);
        assertEquals(State.STARTED, host.player().getState());
        assertEquals(5800, host.player().getCurrentPositionRaw());
        assertEquals("<Player>.DeviceStatusCallback(\"0\")", last(UnityHost.unity()));
        assertEquals("pause", host.button());
    }

    @Test
    public void trayForwardGoesToNextAndWrapsToFirst() {
        host.start(THREE, 1, 1f, 0);
        // From index 1 of three, forward gives index 2, then wraps to index 0 instead of running
        // off the end.
        host.tap(R.id.btn_forward);
        assertEquals("Song C", host.title());
        host.tap(R.id.btn_forward);
        assertEquals("Song A", host.title());
        assertEquals(toDataSource("a.mp3"), host.player().getDataSource());
        assertEquals(State.STARTED, host.player().getState());
    }

    @Test
    public void trayRewindGoesToPreviousAndWrapsToLast() {
        host.start(THREE, 1, 1f, 0);
        // From index 1, rewind gives index 0, then wraps back to the last index, 2.
        host.tap(R.id.btn_rewind);
        assertEquals("Song A", host.title());
        host.tap(R.id.btn_rewind);
        assertEquals("Song C", host.title());
        assertEquals(toDataSource("c.mp3"), host.player().getDataSource());
    }

    @Test
    public void trayTapOpensTheGame() throws Exception {
        host.start(TWO, 0, 1f, 0);
        // Sending the tray's content intent records an activity start, and the next one recorded
        // must be UnityPlayerActivity.
        host.tray().contentIntent.send();
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneCallPausesAndIdleResumes() {
        host.start(TWO, 0, 5.0f, 0);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The pause and the Unity message are checked straight after setCallState, with no
        // deliver, because the shadow tells the call-state listeners at once.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(State.PAUSED, host.player().getState());
        assertEquals("<Player>.DeviceStatusCallback(\"1\")", last(UnityHost.unity()));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.STARTED, host.player().getState());
        assertEquals("<Player>.DeviceStatusCallback(\"0\")", last(UnityHost.unity()));
    }

    @Test
    public void trackEndStartsNextTrack() {
        // Starts at a short start time; the wait of TRACK_MS then reaches the end of a.mp3, and
        // the next track must start with its title in the tray.
        host.start(TWO, 0, 0.2f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnityHost.TRACK_MS));
        assertEquals(toDataSource("b.mp3"), host.player().getDataSource());
        assertEquals(State.STARTED, host.player().getState());
        assertEquals("Song B", host.title());
    }

    @Test
    public void trayIsRemovedWhenTheAppIsNotRunning() {
        ActivityManager activityManager = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list from the ActivityManager shadow, set before start, must leave no
        // tray and the service out of the foreground right after start.
        shadowOf(activityManager).setProcesses(new ArrayList<>());
        host.start(TWO, 0, 1f, 0);
        assertNull(host.tray());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }
}
