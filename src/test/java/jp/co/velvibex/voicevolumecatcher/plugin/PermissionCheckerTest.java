/*
 * Tests the microphone permission flow from Unity's side. Each helper builds on the previous one:
 * request() makes a host activity and captures the intent PermissionChecker starts, open()
 * launches PermissionCheckerActivity from that intent, and answer() feeds it a permission result.
 * The assertions read what the scene was told from the Unity log, the "asked" flag from default
 * shared preferences, and the latest alert dialog. Robolectric keeps preferences and dialogs
 * across calls within one test, so earlier steps in a test shape what later steps see.
 */
package jp.co.velvibex.voicevolumecatcher.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import com.unity3d.player.UnityPlayer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    private static final String[] MIC = {android.Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets UnityPlayer.currentActivity before the call so the plugin has a host activity, then
     * returns the intent that host started, or null if it started none.
     */
    private Intent request() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        PermissionChecker.requestPermission(UnityPlayer.currentActivity, "microphone", "Title", "Message", "Open");
        return shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    }

    /**
     * setup() runs create, start and resume, so any permission request or dialog the activity
     * makes on launch has already happened.
     */
    private PermissionCheckerActivity open() {
        return Robolectric.buildActivity(PermissionCheckerActivity.class, request()).setup().get();
    }

    /**
     * Uses request code 1. Passing no results stands for an interrupted request, where the system
     * returns empty arrays.
     */
    private PermissionCheckerActivity answer(int... results) {
        PermissionCheckerActivity activity = open();
        activity.onRequestPermissionsResult(1, MIC, results);
        return activity;
    }

    private boolean sceneConfigured() {
        // The UnityPlayer stub logs each message under the "Unity" tag, so this finds a
        // ConfigureMicrophone call with an empty argument.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("VoiceMeter.ConfigureMicrophone(\"\")"));
    }

    private boolean asked() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("VoicePermissionAsked", false);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles the main looper so work posted by the click, such as finishing or starting settings,
     * runs before the test asserts.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void requestStartsTheDeclaredActivity() {
        Intent intent = request();
        assertEquals("microphone Title Message Open", intent.getStringExtra("TYPE") + " " + intent.getStringExtra("TITLE")
            + " " + intent.getStringExtra("MESSAGE") + " " + intent.getStringExtra("BUTTON_MESSAGE"));
        // Checks that the manifest resolves the intent to PermissionCheckerActivity.
        assertEquals(PermissionCheckerActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test public void allowedTellsTheScene() {
        // The permission is granted before launch, so the activity is expected to finish without
        // asking.
        shadowOf(app).grantPermissions(MIC);
        assertTrue(open().isFinishing());
        assertTrue(sceneConfigured());
    }

    @Test public void firstAskAllowTellsTheScene() {
        assertArrayEquals(MIC, shadowOf(open()).getLastRequestedPermission().requestedPermissions);
        assertTrue(answer(PackageManager.PERMISSION_GRANTED).isFinishing());
        assertTrue(sceneConfigured());
    }

    @Test public void denialOrInterruptionExplains() {
        // With the rationale flag set, a denial is expected to show the dialog but leave the asked
        // flag false. The reset makes dialog() refer only to the second activity's dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], true);
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(dialog().isShowing());
        assertFalse(asked());
        ShadowAlertDialog.reset();
        answer();
        assertTrue(dialog().isShowing());
        assertFalse(sceneConfigured());
    }

    @Test public void askedBeforeExplainsAtOnce() {
        // Without the rationale flag, this denial is expected to record the ask, so the next
        // launch shows the dialog at once and makes no new request.
        answer(PackageManager.PERMISSION_DENIED).finish();
        assertNull(shadowOf(open()).getLastRequestedPermission());
        assertEquals("Title Message Open Cancel", shadowOf(dialog()).getTitle() + " " + shadowOf(dialog()).getMessage() + " "
            + dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test public void buttonOpensThisAppsSettings() {
        // Empty results with no rationale lead to the dialog, whose positive button should open
        // this package's details page.
        PermissionCheckerActivity activity = answer();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:jp.co.velvibex.voicevolumecatcher",
            page.getAction() + " " + page.getData());
        assertTrue(activity.isFinishing());
    }

    @Test public void cancelBackAndOtherInput() {
        PermissionCheckerActivity activity = answer();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        activity = answer();
        // A volume key and an outside touch must not dismiss the dialog. Only Back closes it and
        // finishes the activity.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog().isShowing());
        assertFalse(activity.isFinishing());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        activity = open();
        // Back before any answer also finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
