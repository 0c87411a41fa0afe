/*
 * Stand-in for Unity's UnityPlayer: Unity is an engine and is not rebuilt here. It holds only the
 * member that the plug-in reads, the game's current activity, which the host sets.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
