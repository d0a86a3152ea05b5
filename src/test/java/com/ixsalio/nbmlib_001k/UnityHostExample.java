/*
 * Runs one scripted session through a UnityHost and prints what changed after every step,
 * asserting nothing. Plug-in calls, tray taps, a phone call and a track playing out are each
 * followed by step. step delivers pending intents, then prints the log entries added since the
 * last step and the tray's state. Inputs come from system properties, with defaults.
 */
package com.ixsalio.nbmlib_001k;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays Android's and the Unity script's part around the plug-in and prints what each
 * step shows. Run it with: mvn -q test -Dtest=UnityHostExample [-Dplaylist=... -Dindex=...
 * -DstartTime=... -DstartStatus=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private UnityHost host;
    /**
     * Index into ShadowLog.getLogs() of the first entry not yet printed, so each step prints only
     * what it added.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // Unset properties fall back to two songs, index 0, start time 5.0 and status 0; a value
        // that does not parse throws and fails the run.
        String playlist = System.getProperty("playlist", "[[\"Song A\",\"a.mp3\"],[\"Song B\",\"b.mp3\"]]");
        int index = Integer.parseInt(System.getProperty("index", "0"));
        float startTime = Float.parseFloat(System.getProperty("startTime", "5.0"));
        int startStatus = Integer.parseInt(System.getProperty("startStatus", "0"));

        host = new UnityHost();
        step("Android launches MainActivity; the Unity script calls setContext(activity)");
        host.plugin.RequestMessage();
        step("RequestMessage()");
        host.plugin.SetMusicPlayList(playlist, index);
        step("SetMusicPlayList(" + playlist + ", " + index + ")");
        host.plugin.StartMusicPlayer(index, startTime, startStatus);
        step("StartMusicPlayer(" + index + ", " + startTime + ", " + startStatus + ")");
        // tap delivers by itself, while the calls above reach the service only when step delivers.
        host.tap(R.id.btn_forward);
        step("tap the tray's forward button");
        host.tap(R.id.btn_play_pause);
        step("tap the tray's play/pause button");
        host.tap(R.id.btn_play_pause);
        step("tap the tray's play/pause button again");
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        step("a call rings");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        step("the call ends");
        // Only here does the clock move: TRACK_MS is long enough for the current track to end and
        // the next one to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnityHost.TRACK_MS));
        step("a track plays to its end (" + UnityHost.TRACK_MS + " ms pass)");
        host.plugin.StopMusicPlayer();
        step("StopMusicPlayer()");
        host.activity.destroy();
        step("the game closes: the activity is destroyed");
    }

    /** Hands on the intents the step started, then prints the plug-in's log, Unity's messages and the tray. */
    private void step(String name) {
        // Delivers first, so the printed log and tray show the step's effect on the service.
        host.deliver();
        System.out.println("\n== " + name);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            // Prints Unity messages and tags starting "Unity Android"; entries with other tags are
            // skipped but still counted past.
            if (item.tag.equals("Unity")) {
                System.out.println("   Unity gets " + item.msg);
            } else if (item.tag.startsWith("Unity Android")) {
                System.out.println("   log  " + item.tag + " " + item.msg);
            }
        }
        // title and button would throw with no tray, hence the null check first.
        System.out.println(host.tray() == null ? "   tray: not shown"
                : "   tray: \"" + host.title() + "\", button shows " + host.button());
    }
}
