/*
 * Drives the DravelinFaceLiveKit module under Robolectric the way the uni-app runtime would. It
 * builds a host Activity, attaches it through an AbsSDKInstance, prints the version, then calls
 * startLive with options parsed from a system property. It answers the permission request that
 * startLive leaves on the host with a grant, or with a refusal when the permission property is
 * "denied", and passes that to onRequestPermissionsResult. If a screen was then started for a
 * result, it prints that Intent's extras, builds the screen and hands its result code and Intent
 * back through onActivityResult.
 */
package com.dravelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.dravelin.uniplugin.DravelinFaceLiveKit;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the uni-app runtime's part for the plug-in under Robolectric (the Android
 * host). Options come from -Doptions (a JSON object), and -Dpermission=denied refuses the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DravelinFaceLiveKit module = new DravelinFaceLiveKit();
        module.mUniSDKInstance = new AbsSDKInstance(host);
        System.out.println("getVersion: " + module.getVersion());

        // The default "{}" means that with no property startLive receives an empty JSON object,
        // not null.
        JSONObject options = JSONObject.parseObject(System.getProperty("options", "{}"));
        module.startLive(options, data -> System.out.println("callback: " + data));

        // Precondition: startLive must have requested a permission on the host, because the lines
        // below read from this request.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Any value other than "denied", including no property at all, counts as granted.
        boolean granted = !"denied".equals(System.getProperty("permission"));
        // Every requested permission gets the same answer, so a partial grant never happens here.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        // The host's permission dialog was started too: take the first Intent that names a screen.
        ShadowActivity.IntentForResult started;
        // Skips started Intents without a component, such as the permission dialog's, until one
        // naming a class appears or none are left.
        do {
            started = shadowOf(host).getNextStartedActivityForResult();
        } while (started != null && started.intent.getComponent() == null);
        if (started == null) return;
        Bundle extras = started.intent.getExtras();
        // The TreeSet sorts the keys so the printed order is stable, and a null Bundle gives an
        // empty set.
        for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
            System.out.println("extra " + key + ": " + extras.get(key));
        }
        // The screen is built from the class the Intent names, with the same extras, and its
        // result is whatever it set while being set up.
        Activity screen = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
