/*
 * Plays the permission flow as a console script, driven by system properties: type, title,
 * message, button, the comma-separated "answers", and "allowed" to pre-grant the microphone. Each
 * pass calls requestPermission and launches PermissionCheckerActivity. It then loops while the
 * activity is open: it prints what is on screen, takes the next answer and applies it as a prompt
 * result, Back, or a button click. After each pass it prints any opened page and what the scene
 * received.
 */
package jp.co.velvibex.voicevolumecatcher.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.unity3d.player.UnityPlayer;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Run by hand (see README); not a test. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test public void play() {
        // An unset property splits into one empty string. remove("") drops the first empty entry,
        // so this case gives an empty queue.
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(System.getProperty("answers", "").split(",")));
        answers.remove("");
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("allowed")) {
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        }
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Holds the queue size at the start of a pass. Another pass runs only if answers remain
        // and this pass used one, so "deny,cancel" can span two launches.
        int left;
        do {
            left = answers.size();
            PermissionChecker.requestPermission(UnityPlayer.currentActivity, System.getProperty("type"),
                System.getProperty("title"), System.getProperty("message"), System.getProperty("button"));
            Activity activity = Robolectric.buildActivity(PermissionCheckerActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
            while (!activity.isFinishing()) {
                // A pending started activity marks a prompt that is still open. Taking it also
                // consumes it, so an already answered request, which getLastRequestedPermission
                // still returns, is not reported again.
                ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getNextStartedActivity() == null ? null
                    : shadowOf(activity).getLastRequestedPermission();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                String screen = prompt != null ? "System prompt: allow " + prompt.requestedPermissions[0] + "?"
                    : dialog == null || !dialog.isShowing() ? null
                    : String.format("Dialog: %s / %s [%s] [%s]", shadowOf(dialog).getTitle(), shadowOf(dialog).getMessage(),
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText(), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
                // Takes an answer only when something is shown. When none is left, the whole run
                // ends, even with the activity still open.
                String answer = screen == null ? null : answers.poll();
                System.out.println(screen == null ? "Nothing is shown." : screen + " -> " + answer);
                if (answer == null) {
                    return;
                } else if (prompt != null) {
                    // Any answer but "allow" leaves the permission as it was. The result passed in
                    // is the real check, for example PERMISSION_DENIED after "deny".
                    if (answer.equals("allow")) {
                        shadowOf(app).grantPermissions(prompt.requestedPermissions);
                    }
                    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                        new int[]{app.checkSelfPermission(prompt.requestedPermissions[0])});
                } else if (answer.equals("back")) {
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else {
                    // "cancel" presses the negative button. Any other word presses the positive
                    // one.
                    dialog.getButton(answer.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            // Prompts were consumed in the loop, so a remaining intent is a page the activity
            // opened, such as the settings screen.
            Intent page = shadowOf(activity).getNextStartedActivity();
            if (page != null) {
                System.out.println("Opened: " + page.getAction() + " " + page.getData());
            }
            ShadowLog.getLogsForTag("Unity").forEach(item -> System.out.println("Scene received: " + item.msg));
            // Clearing the log makes the next pass print only its own scene messages.
            ShadowLog.clear();
            System.out.println("Activity closed.");
        } while (!answers.isEmpty() && answers.size() < left);
    }
}
