// Stand-in for Unity's engine activity of the same name: as Unity's own does, it makes itself
// UnityPlayer.currentActivity when created. The real class comes with Unity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also creates its player view; this stub only sets the field.
        UnityPlayer.currentActivity = this;
    }
}
