/*
 * Bridges calls from Unity to the music service. Each public method writes an "action" extra and
 * its arguments onto one shared Intent and sends it with startService, so the service sees
 * commands in call order. Starting playback also takes a Wi-Fi lock and a partial wake lock, and
 * they are held until a stop or exit releases them. onDestroy sends exit so the tray goes away
 * with the activity, and RequestMessage sends a fixed greeting back to a Unity object.
 */
package com.ixsalio.nbmlib_001k;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    private static String TAG = "Unity Android >";
    private Context mContext;
    /**
     * One Intent is reused for every command, and its extras persist between calls, so each
     * command overwrites only the keys it sets.
     */
    Intent musicPlayer = null;
    /**
     * Each lock is non-null only while it is held, which lets start avoid acquiring twice and lets
     * stop or exit avoid releasing twice.
     */
    WifiManager.WifiLock wifiLock = null;
    PowerManager.WakeLock wakeLock = null;

    // 싱글톤용 static 변수
    private static MainActivity mInstance = null;

    // 싱글톤이 선언되었을 경우 이를 반환하고, 아닐경우 인스턴스를 생성해 반환
    public static MainActivity getInstance() {
        if(mInstance == null) {
            mInstance = new MainActivity();
        }
        return mInstance;
    }

    private void setContext(Context context){
        mContext = context;
        // The explicit component sends every command to MediaPlayerService, whatever its action
        // extra is.
        musicPlayer = new Intent(mContext, MediaPlayerService.class);
    }

    public void RequestMessage(){
        UnityPlayer.UnitySendMessage("PluginGameObject", "OnMessageReceived", "Hello, World!");
    }

    // 재생 목록 설정
    public void SetMusicPlayList(String playList, int playIndex){
        Log.d(TAG, "--> SetMusicPlayList : " + playList + " / " + playIndex);
        musicPlayer.putExtra("action", "list");
        musicPlayer.putExtra("index", playIndex);
        // An empty string sets no data extra here, and the service rebuilds its list whenever a
        // data extra is present on the Intent.
        if(playList.length() > 0){
            musicPlayer.putExtra("data", playList);
        }
        mContext.startService(musicPlayer);
    }

    public void StartMusicPlayer(int playIndex, float startTime, int startStatus){
        Log.d(TAG, "--> StartMusicPlayer : " + playIndex + " / " + startTime + " / " + startStatus);
        if(wifiLock == null) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("wifilock");
            // The lock is reference counted, so the single acquire below is balanced by the single
            // release in stop or exit.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so playback can
            // continue.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
            wakeLock.acquire();
        }

        musicPlayer.putExtra("action", "start");
        musicPlayer.putExtra("playIndex", playIndex);
        // startTime is in seconds. The service subtracts 0.2 and seeks in milliseconds, so 12.5
        // becomes 12300 ms.
        musicPlayer.putExtra("startTime", startTime);
        // A startStatus of 1 makes the track start paused, and any other value plays it.
        musicPlayer.putExtra("startStatus", startStatus);
        mContext.startService(musicPlayer);
    }

    public void StopMusicPlayer(){
        if(wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // The service answers stop with a JSON message to Unity giving the index, position and
        // play state before it stops.
        musicPlayer.putExtra("action", "stop");
        mContext.startService(musicPlayer);
    }

    public void ExitMusicPlayer(){
        if(wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // Exit only removes the tray in the service and leaves the player as it is.
        musicPlayer.putExtra("action", "exit");
        mContext.startService(musicPlayer);
    }

    @Override
    public void onDestroy()    {
        super.onDestroy();
        Log.d(TAG, "--> onDestroy");
        // Runs after super.onDestroy, so the locks are released and the tray removed when the
        // activity goes away.
        ExitMusicPlayer();
    }
}
