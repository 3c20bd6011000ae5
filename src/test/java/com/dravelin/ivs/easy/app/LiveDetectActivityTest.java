/*
 * Opens LiveDetectActivity under Robolectric with an action list and a language flag, and finds
 * its views by resource name. The licence is refused during setup, so the screen finishes at once
 * with RESULT_OK and an error Bundle under "result". The tests check that the layout's views
 * exist, the prompt text in each language and the error codes reported.
 */
package com.dravelin.ivs.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveDetectActivityTest {

    private LiveDetectActivity open(boolean useEnglish) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        intent.putExtra("useEnglish", useEnglish);
        intent.putExtra("actionList", "231");
        return Robolectric.buildActivity(LiveDetectActivity.class, intent).setup().get();
    }

    private int id(Activity activity, String name) {
        // An unknown name gives 0, so findViewById returns null and the assertion names the
        // missing view.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private Bundle result(Activity activity) {
        // Errors are reported with RESULT_OK, and the outcome is in the Bundle's errorCode and
        // errorMessage.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    @Test
    public void opensTheScreenAndReportsTheRefusedLicence() {
        LiveDetectActivity activity = open(false);
        for (String view : new String[]{"face_preview_container", "face_mask_layer", "face_mask_ring", "face_ring_rl",
                "face_progress_bar", "face_action_success", "face_remind_container", "face_toast_text",
                "face_license_text", "face_quit_button", "face_custom_container"}) {
            assertNotNull(view, activity.findViewById(id(activity, view)));
        }
        TextView remind = activity.findViewById(id(activity, "face_remind_text"));
        assertEquals("请将人脸放入框内", remind.getText().toString());
        assertTrue(activity.isFinishing());
        // Code 2 is the init failure that follows the refused licence.
        assertEquals(2, result(activity).getInt("errorCode"));
        assertEquals("SDK初始化失败", result(activity).getString("errorMessage"));
    }

    @Test
    public void englishTextsAndTheQuitButton() {
        LiveDetectActivity activity = open(true);
        TextView remind = activity.findViewById(id(activity, "face_remind_text"));
        assertEquals("Please put your face in the frame", remind.getText().toString());
        // The quit click's result replaces the init failure's, as code 8 shows.
        activity.findViewById(id(activity, "face_quit_button")).performClick();
        assertEquals(8, result(activity).getInt("errorCode"));
        assertEquals("interrupt while detect", result(activity).getString("errorMessage"));
    }
}
