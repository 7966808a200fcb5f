/*
 * Runs a microphone permission flow driven by intent extras and reports success to Unity. onCreate
 * proceeds at once if RECORD_AUDIO is granted, or shows a dialog pointing to settings if a stored
 * flag is set, or else asks the system. onRequestPermissionsResult then updates that flag and
 * either proceeds or shows the dialog.
 */
package jp.co.velvibex.voicevolumecatcher.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionCheckerActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    private static final int VOICE_REQUEST_CODE = 1;
    private SharedPreferences sp;
    /**
     * Set to true whenever shouldShowRequestPermissionRationale returns false after a request
     * result, which happens after a grant as well as after a "don't ask again" denial.
     */
    private static final String VOICE_KEY = "VoicePermissionAsked";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the type "microphone" leads to any check or request here.
        if (getIntent().getStringExtra("TYPE").equals("microphone")) {
            // Check microphone permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
            {
                showMicrophone();
            } else if (sp.getBoolean(VOICE_KEY, false))
            {
                // The flag means an earlier system prompt ended without a rationale, so the
                // settings dialog is shown instead of asking the system again.
                showRequestPermissionDialog();
            } else {
                // The answer arrives later in onRequestPermissionsResult, so the activity stays
                // open until then.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    VOICE_REQUEST_CODE);
            }
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Calls ConfigureMicrophone on the Unity object VoiceMeter with an empty message, then closes
     * so control returns to the Unity player.
     */
    private void showMicrophone() {
        UnityPlayer.UnitySendMessage("VoiceMeter", "ConfigureMicrophone", "");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String perms[], int[] grantResults) {
        if (reqCode == VOICE_REQUEST_CODE) {
            // If no rationale for shouldShowRequestPermissionRationale
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO))
            {
                sp.edit().putBoolean(VOICE_KEY, true).apply();
            }

            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is handled as a denial.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Accepted
                showMicrophone();
            } else {
                showRequestPermissionDialog();
            }
        }
    }

    /**
     * Show request permission dialog.
     * If "Open setting" selected open System setting app page.
     */
    private void showRequestPermissionDialog() {
        // Set dialog message
        String title = getIntent().getStringExtra("TITLE");
        String msg = getIntent().getStringExtra("MESSAGE");
        String btnMessage = getIntent().getStringExtra("BUTTON_MESSAGE");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The texts come from the extras set by PermissionChecker.requestPermission.
        // setCancelable(false) stops outside touches from dismissing the dialog, leaving the
        // buttons and the back key.
        builder.setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(btnMessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Open setting app page
                    openSettings();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Returning true consumes every key event. For back, the activity is finished and
                // the dialog dismissed here, because the non-cancelable dialog would not close on
                // its own.
                @Override public boolean onKey(DialogInterface dialog, int keyCode,
                                               KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        dialog.dismiss();
                    }
                    return true;
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openSettings() {
        // Opens this app's details page in system settings, where the permission can be granted by
        // hand. The activity finishes at once, so returning from settings lands in Unity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        finish();
    }
}
