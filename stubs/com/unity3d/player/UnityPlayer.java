// Stand-in for Unity's engine class of the same name, so that the plug-in builds and runs without
// Unity: it only logs what a game object would receive. The real class comes with Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity calls the named method on the game object; this stub only logs.
        Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
