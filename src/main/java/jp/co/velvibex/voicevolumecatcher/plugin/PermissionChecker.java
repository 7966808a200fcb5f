/*
 * Launches a separate activity that runs the microphone permission flow from the Unity player's
 * current activity. The request type and the dialog texts that activity may show travel as intent
 * extras.
 */
package jp.co.velvibex.voicevolumecatcher.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class PermissionChecker {
    public static void requestPermission(Context context, String type, String title, String message, String btnMessage) {
        Intent intent = new Intent();
        intent.putExtra("TYPE", type);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("BUTTON_MESSAGE", btnMessage);

        Activity activity = UnityPlayer.currentActivity;
        intent.setAction(Intent.ACTION_MAIN);
        // The explicit class name sends the intent only to PermissionCheckerActivity, so
        // ACTION_MAIN plays no part in choosing the handler.
        intent.setClassName(activity, "jp.co.velvibex.voicevolumecatcher.plugin.PermissionCheckerActivity");
        activity.startActivity(intent);
    }
}
