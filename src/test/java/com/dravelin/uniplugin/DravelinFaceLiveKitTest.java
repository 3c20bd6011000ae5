/*
 * Tests the uni-app module DravelinFaceLiveKit on a plain host Activity, using the stub runtime
 * classes. setUp gives the module an AbsSDKInstance built over the host. startLive calls the
 * module, then takes the permission request that the host recorded and passes it back to the
 * module's onRequestPermissionsResult, in place of the runtime. Every JSONObject sent to the
 * callback is added to replies, so the tests can count the answers and read them.
 */
package com.dravelin.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.dravelin.ivs.easy.app.LiveDetectActivity;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DravelinFaceLiveKitTest {

    private Activity host;
    private DravelinFaceLiveKit module;
    private final List<JSONObject> replies = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new DravelinFaceLiveKit();
        module.mUniSDKInstance = new AbsSDKInstance(host);
    }

    /** Calls startLive and answers the camera request the module made. */
    private void startLive(JSONObject options, int answer) {
        module.startLive(options, data -> replies.add((JSONObject) data));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Sending back the recorded requestCode lets the module match the answer to its own
        // request.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    private ShadowActivity.IntentForResult startedScreen() {
        ShadowActivity.IntentForResult started;
        // Started intents that have no component are skipped, so the first explicit one, the
        // detection screen, is returned.
        do {
            started = shadowOf(host).getNextStartedActivityForResult();
        } while (started.intent.getComponent() == null);
        return started;
    }

    @Test
    public void getVersionAnswersTheSdkVersion() {
        assertEquals("3.5.2", module.getVersion());
    }

    @Test
    public void refusedPermissionAnswersErrorCode3() {
        startLive(new JSONObject(), PackageManager.PERMISSION_DENIED);
        assertEquals(1, replies.size());
        assertEquals(3, replies.get(0).getIntValue("errorCode"));
    }

    @Test
    public void grantedPermissionOpensTheScreenWithADefaultActionList() {
        JSONObject options = new JSONObject();
        options.put("useEnglish", true);
        startLive(options, PackageManager.PERMISSION_GRANTED);
        Intent intent = startedScreen().intent;
        assertEquals(LiveDetectActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("useEnglish", false));
        String actions = intent.getStringExtra("actionList");
        // The default list is two different actions from 2 to 5 followed by Still (1), for example
        // "241".
        assertTrue(actions, actions.matches("[2-5][2-5]1"));
        assertNotEquals(actions.charAt(0), actions.charAt(1));
    }

    @Test
    public void givenActionListIsPassedOn() {
        JSONObject options = new JSONObject();
        options.put("actionList", "41");
        startLive(options, PackageManager.PERMISSION_GRANTED);
        assertEquals("41", startedScreen().intent.getStringExtra("actionList"));
    }

    @Test
    public void screenResultReachesTheCallback() {
        startLive(new JSONObject(), PackageManager.PERMISSION_GRANTED);
        int requestCode = startedScreen().requestCode;
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", 0);
        bundle.putString("errorMessage", "live detect pass");
        bundle.putByteArray("liveImage", new byte[]{1, 2, 3});
        // The Bundle goes in under "result", the same extra that the screen tests read.
        module.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("result", bundle));
        assertEquals(1, replies.size());
        assertEquals(0, replies.get(0).getIntValue("errorCode"));
        assertEquals("live detect pass", replies.get(0).getString("errorMessage"));
        // The bytes 1, 2, 3 come back in Base64 as "AQID".
        assertEquals("AQID", replies.get(0).getString("liveImage"));
        // a screen left without a result answers as an interruption
        module.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, replies.size());
        assertEquals(8, replies.get(1).getIntValue("errorCode"));
    }
}
