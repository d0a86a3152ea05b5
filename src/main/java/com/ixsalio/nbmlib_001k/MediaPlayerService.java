/*
 * Plays a list of titled URIs with one MediaPlayer and keeps a notification tray and Unity in step
 * with it. onStartCommand handles two kinds of Intent: commands from the activity carry an
 * "action" extra (list, start, stop or exit), while tray buttons carry only an intent action
 * (toggle, rewind or forward). Playback is asynchronous: musicStart resets the player and calls
 * prepareAsync, and onPrepared then seeks, starts and refreshes the tray. Every path shares the
 * isPlaying and isPause flags. isPause keeps a pause in force, so a later start does not reload
 * and a call ending does not resume. A call listener pauses on ringing and resumes when idle.
 */
package com.ixsalio.nbmlib_001k;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static String TAG = "Unity Android Player >";

    private MediaPlayer player;
    /**
     * Created on a start when no tray exists and cleared by stop or exit, so null means no tray is
     * shown.
     */
    private MediaPlayerTray playerTray;

    private boolean isPlaying;
    private boolean isPause;
    private boolean isPhoneEventOn;
    /**
     * Holds the position in milliseconds at the last OnPause, and OnResume seeks back to it.
     */
    private int pausePosition;

    private List<PlayListInfo> playList;
    private int playIndex;
    private String fileTitle;
    private String fileURI;
    /**
     * These hold the values of the last start until onPrepared uses them and resets them.
     */
    private boolean startPause;
    private float startTime;

    private class PlayListInfo{
        public String title;
        public String uri;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null playList marks the first command, so these flags are set once per service
        // instance.
        if(playList == null)
        {
            playList = new ArrayList<PlayListInfo>();
            isPlaying = false;
            isPause = false;
            startPause = false;
            Log.d(TAG, "  ----> playList Init");
        }

        if (null != intent) {
            String actionMode = intent.getStringExtra("action");
            if(actionMode != null)
            {
                if(actionMode.equals("start")){
                    Log.d(TAG, "===> actionMode : start / " + isPause);
                    // A start while paused skips loading and only clears isPause below, leaving
                    // the player as it is.
                    if(!isPause) {
                        playIndex = intent.getIntExtra("playIndex", 0);
                        startTime = intent.getFloatExtra("startTime", 0f);
                        // Backs up 0.2 seconds from the requested time. onPrepared seeks to
                        // startTime * 1000, so 5.0 seeks to 4800 ms.
                        startTime -= 0.2f;
                        startPause = (intent.getIntExtra("startStatus", 0) == 1);
                        musicStart(startTime);
                        // The tray is made whenever a start finds none. isPhoneEventOn keeps the
                        // call listener to one registration per service.
                        if(playerTray == null){
                            playerTray = new MediaPlayerTray(this);

                            Log.d(TAG, "--> SetPhoneEvent : " + isPhoneEventOn);
                            if(!isPhoneEventOn){
                                SetPhoneEvent();
                            }
                        }
                    }
                    isPause = false;
                }
                else if(actionMode.equals("stop")) {
                    // Reads the index and position before musicStop, which can release the player.
                    // The JSON is [index, position ms, 0 if playing else 1]; with no player, as
                    // before any start or after a stop released it, the position is 0.
                    JSONArray jsonData = new JSONArray();
                    jsonData.put(playIndex);
                    jsonData.put(player != null ? player.getCurrentPosition() : 0);
                    jsonData.put(isPlayerPlaying() ? 0 : 1);

                    Log.d(TAG, "===> actionMode : stop : " + jsonData.toString());
                    UnityPlayer.UnitySendMessage("<Player>", "OnApplicationResumeCallback", jsonData.toString());
                    musicStop();
                    RemoveMediaTray();
                }
                else if(actionMode.equals("exit")){
                    Log.d(TAG, "===> actionMode : exit");
                    RemoveMediaTray();
                }
                else if(actionMode.equals("list")){
                    Log.d(TAG, "===> actionMode : list");

                    // The index is read even when there is no data, so a list command can move the
                    // current index by itself.
                    playIndex = intent.getIntExtra("index", 0);
                    String playListStr = intent.getStringExtra("data");

                    if(playListStr != null){
                        JSONArray jsonData;
                        try {
                            // Expects an array of [title, uri] arrays, such as
                            // [["A","u1"],["B","u2"]]. The old list is cleared only after the
                            // outer array parses, and a bad item leaves the items before it in
                            // place.
                            jsonData = new JSONArray(playListStr);
                            playList.clear();
                            for(int i = 0; i < jsonData.length(); ++i) {
                                JSONArray jItem = jsonData.getJSONArray(i);
                                PlayListInfo pInfo = new PlayListInfo();
                                pInfo.title = jItem.getString(0);
                                pInfo.uri = jItem.getString(1);

                                playList.add(pInfo);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, "  ----> play list : " + playIndex + " / " + playList.size());
                }

            }
            else {
                String action = intent.getAction();
                Log.d(TAG, "===> actionMode : " + action);
                // Toggling goes by the service flag and not the player's state, so a track that
                // started paused resumes here.
                if (MediaPlayerTray.CommandActions.TOGGLE_PLAY.equals(action)) {
                    if (isPlaying()) {
                        OnPause();
                    } else {
                        OnResume();
                    }

                } else if (MediaPlayerTray.CommandActions.REWIND.equals(action)) {
                    OnBack();

                } else if (MediaPlayerTray.CommandActions.FORWARD.equals(action)) {
                    OnNext();
                }
                playerTray.updateMediaPlayerTray(fileTitle);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void RemoveMediaTray(){
        if (playerTray != null) {
            playerTray.removeMediaPlayerTray();
        }
        // Setting this to null makes the next start build a new tray and enter the foreground
        // again.
        playerTray = null;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void SetPhoneEvent(){
        isPhoneEventOn = true;
        // listen is called on the Unity activity's UI thread, and the listener is created there as
        // well.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyPhoneStateListener phoneListener = new MyPhoneStateListener();
                TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
            }
        });
    }

    public boolean isPlayerPlaying() {
        // Reports the real player's state, which can differ from the isPlaying flag while the
        // player is preparing.
        return player != null && player.isPlaying();
    }

    public void musicStart(float time){
        // playIndex must be a valid index into playList, otherwise get throws
        // IndexOutOfBoundsException, and that includes an empty list.
        fileTitle = playList.get(playIndex).title;
        fileURI = playList.get(playIndex).uri;

        Log.d(TAG, "===>>>> musicStart : " + fileTitle + " / " + fileURI + " / " + time);

        // The player is reused across tracks and is created again only after musicStop has
        // released it.
        if(player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
        }

        Log.d(TAG, ">>PlayMusic Prepare<<");
        try {
            // reset returns the reused player to the idle state so that a new data source can be
            // set. Errors are logged and leave the player unprepared.
            player.reset();
            player.setDataSource(fileURI);
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player){
        Log.d(TAG, "--> onPrepared");
        try {
            // Seeks to the start time in milliseconds. Tracks changed by next or back have a
            // startTime of 0.
            player.seekTo((int)(startTime * 1000f));
            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // For a start-paused track, OnPause pauses at the seeked position, records it and sends
        // Unity "1".
        if(startPause){
            OnPause();
        }

        isPlaying = !startPause;
        startPause = false;
        // Clearing startTime makes later tracks begin at zero.
        startTime = 0f;
        // After exit there is no tray, and playback goes on without one.
        if(playerTray != null) {
            playerTray.updateMediaPlayerTray(fileTitle);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // 완료에 대한 알림을 받은 후에 다음곡으로 진행
        Log.d(TAG, "--> onCompletion : " + mediaPlayer.isPlaying());

        // A completed MediaPlayer no longer plays, so the service's own flag tells whether it did.
        if(isPlaying()) {
            OnNext();
        }
    }

    public void musicStop(){
        // Only a player that is actually playing is stopped and released. A paused or preparing
        // player is kept, and musicStart later resets it.
        if(isPlayerPlaying()){
            Log.d(TAG, "--> PlayMusic Stop");
            player.stop();
            player.release();
            player = null;
            isPlaying = false;
        }
    }

    public void OnPause(){
        isPause = true;
        if(isPlayerPlaying()) {
            Log.d(TAG, "--> OnPause : " + playIndex);
            // Saves the position for OnResume, then tells Unity the device paused, using 1 as the
            // stop message does.
            pausePosition = player.getCurrentPosition();
            isPlaying = false;
            player.pause();
            UnityPlayer.UnitySendMessage("<Player>", "DeviceStatusCallback", "1");
        }
    }

    public void OnResume(){
        isPause = false;
        // Resumes only a player that exists and is not playing, so a repeated resume, or one with
        // no player, does nothing beyond clearing isPause.
        if(!isPlayerPlaying() && player != null) {
            Log.d(TAG, "--> OnResume : " + playIndex);
            isPlaying = true;
            player.seekTo(pausePosition);
            player.start();
            UnityPlayer.UnitySendMessage("<Player>", "DeviceStatusCallback", "0");
        }
    }

    public void OnBack() {
        // Wraps to the last track, so with 3 tracks index 0 goes to 2.
        playIndex--;
        if(playIndex < 0) {
            playIndex = playList.size() - 1;
        }

        Log.d(TAG, "--> Tray OnBack : " + playIndex);
        musicStop();
        musicStart(0f);
    }

    public void OnNext() {
        // Wraps to the first track, so with 3 tracks index 2 goes to 0.
        playIndex++;
        if(playIndex > playList.size() - 1) {
            playIndex = 0;
        }

        Log.d(TAG, "--> Tray OnNext : " + playIndex);
        musicStop();
        musicStart(0f);
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            Log.i(TAG, "==>  onCallStateChanged : " + state);

            // called when the call state changes: pause on ringing, resume when idle
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only if the user had not paused, because the ringing branch keeps
                    // isPause as it was.
                    if(!isPause) {
                        OnResume();
                    }

                    Log.i(TAG, "STATE_IDLE : "+"Incoming number "+incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // A pause for the call is not a pause on purpose, so idle may resume after it.
                    boolean wasPaused = isPause;
                    OnPause();
                    isPause = wasPaused;

                    Log.i(TAG,"STATE_RINGING");
                    break;
                // Off-hook takes no action, and a paused track stays paused until the state
                // returns to idle.
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    Log.i(TAG,"STATE_OFFHOOK");
                    break;
            }
        }
    }
}
