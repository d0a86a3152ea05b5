/*
 * Checks the plug-in at the edges of its jobs: odd playlists, and commands or calls arriving while
 * the player is paused. Each test runs on a fresh UnityHost and reads the outcome through the
 * Unity-tagged log, the tray's views and the MediaPlayer shadow, as PluginJobsTest does.
 */
package com.ixsalio.nbmlib_001k;

import static com.ixsalio.nbmlib_001k.PluginJobsTest.TWO;
import static com.ixsalio.nbmlib_001k.PluginJobsTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest {
    private UnityHost host;

    @Before
    public void launch() throws Exception {
        host = new UnityHost();
    }

    @Test
    public void emptyPlaylistKeepsTracksAndChangesIndex() {
        host.start(TWO, 0, 5.0f, 0);
        // An empty string keeps TWO but sets the index to 1. Stop therefore reports index 1 while
        // the player still sits at track 0's 4800 ms, and the next Start at 1 plays Song B.
        host.plugin.SetMusicPlayList("", 1);
        host.deliver();
        host.plugin.StopMusicPlayer();
        host.deliver();
        assertEquals("<Player>.OnApplicationResumeCallback(\"[1,4800,0]\")", last(UnityHost.unity()));
        host.plugin.StartMusicPlayer(1, 1f, 0);
        host.deliver();
        assertEquals("Song B", host.title());
    }

    @Test
    public void badItemLeavesOnlyTheItemsReadBeforeIt() {
        host.plugin.SetMusicPlayList(TWO, 0);
        host.deliver();
        // The first pair is read, the one-element item ends the reading, and Song D is never
        // added. The new list replaces TWO entirely, so forward from its only track wraps back to
        // Song C.
        host.start("[[\"Song C\",\"c.mp3\"],[\"no uri\"],[\"Song D\",\"d.mp3\"]]", 0, 1f, 0);
        host.tap(R.id.btn_forward);
        assertEquals("Song C", host.title());
    }

    @Test
    public void startPausedTellsUnityAndShowsPlay() {
        // A startStatus of 1 loads the track but leaves it paused, which is reported to Unity as
        // "1".
        host.start(TWO, 0, 5.0f, 1);
        assertEquals(State.PAUSED, host.player().getState());
        assertEquals("<Player>.DeviceStatusCallback(\"1\")", last(UnityHost.unity()));
        assertEquals("play", host.button());
    }

    @Test
    public void startWhilePausedKeepsTheTrack() {
        host.start(TWO, 0, 5.0f, 0);
        host.tap(R.id.btn_play_pause);
        // A Start while paused changes nothing: the track stays the same, the position stays at
        // 4800 ms and the player stays paused.
        host.plugin.StartMusicPlayer(1, 1f, 0);
        host.deliver();
        assertEquals(State.PAUSED, host.player().getState());
        assertEquals(4800, host.player().getCurrentPositionRaw());
        assertEquals("Song A", host.title());
    }

    @Test
    public void stopWhilePausedReportsPausedAndKeepsThePlayer() {
        host.start(TWO, 0, 5.0f, 0);
        host.tap(R.id.btn_play_pause);
        ShadowMediaPlayer player = host.player();
        host.plugin.StopMusicPlayer();
        host.deliver();
        // While paused, Stop reports index 0, 4800 and 1. It leaves the player paused instead of
        // ending it, yet still takes the tray away.
        assertEquals("<Player>.OnApplicationResumeCallback(\"[0,4800,1]\")", last(UnityHost.unity()));
        assertEquals(State.PAUSED, player.getState());
        assertNull(host.tray());
    }

    @Test
    public void callEndingDoesNotResumePlayerPausedOnPurpose() {
        host.start(TWO, 0, 5.0f, 0);
        host.tap(R.id.btn_play_pause);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing while already paused, then going idle, must not resume play; the last message
        // stays the "1" from the tap.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.PAUSED, host.player().getState());
        assertEquals("<Player>.DeviceStatusCallback(\"1\")", last(UnityHost.unity()));
    }
}
