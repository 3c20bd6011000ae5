/*
 * Connects a front-end call to the live-detection screen. startLive saves the options and
 * callback, then asks for the camera permission. onRequestPermissionsResult then either launches
 * LiveDetectActivity with extras copied from the options or reports a camera error.
 * onActivityResult turns the screen's result bundle into a JSON object for the same callback. The
 * callback and options fields carry state between these steps, so startLive must run first, and a
 * later call replaces what an earlier one saved.
 */
package com.dravelin.uniplugin;

import app.core.ValueUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dravelin.ivs.camera.LiveCamera;
import com.dravelin.ivs.easy.app.LiveDetectActivity;
import com.dravelin.ivs.easy.app.LiveHeader;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Random;

/**
 * 该模块向前台提供的方法
 */
public class DravelinFaceLiveKit extends UniModule {

    private final static String TAG = "DravelinFaceLiveKit";
    /**
     * onActivityResult checks this code so that it handles only results from the screen started
     * here.
     */
    private static final int LIVE_REQUEST_CODE = 11111;     // 跳转到活体检测页面请求码
    private static final int PERMISSION_REQUEST_CODE = 22222; // 权限请求码
    private static String[] permissions = new String[]{Manifest.permission.CAMERA}; // 活体检测需要的权限

    /**
     * 随机动作顺序列表，取前size个
     * @param actions 动作序列(自由组合任意长度字符)
     * @param size 取出的动作个数
     * @return StringBuilder 序列
     */
    private StringBuilder randomActions(String actions,int size){
        // The parsed values are shuffled in place and then read from index 0.
        int[] keys = ValueUtils.parseIntArray(actions);
        // 随机打乱顺序
        int temp = 0;
        int index = 0;
        Random random = new Random();
        // Fisher–Yates shuffle: going from the last slot down, slot i is swapped with a random
        // slot in 0..i, so every ordering is equally likely; at i = 0, nextInt(1) returns 0 and
        // the swap does nothing.
        for(int i=keys.length-1; i>=0; i--){
            index = random.nextInt(i+1);
            temp = keys[index];
            keys[index] = keys[i];
            keys[i] = temp ;
        }
        StringBuilder sb = new StringBuilder();
        // Appends the first size shuffled values with no separator; a size above keys.length
        // throws ArrayIndexOutOfBoundsException, and a size of 0 gives an empty builder.
        for(int j=0; j<size; ++j){
            sb.append(keys[j]);
        }
        return  sb;
    }

    @UniJSMethod(uiThread = false)
    public String getVersion() {
        return LiveCamera.getVersion();
    }

    /**
     * 启动人脸活体检测
     *
     * @param options 接收前台参数
     * @param callback 返回结果回调
     */
    @UniJSMethod(uiThread = true)
    public void startLive(JSONObject options, UniJSCallback callback) {
        // Saved for the permission and activity callbacks, which arrive later carrying only
        // request codes; a second startLive before they arrive replaces the first callback.
        this.callback = callback;
        this.options = options;
        Log.i(TAG, "options = " + options);

        // With no instance or a non-Activity context nothing is requested, so the callback is
        // never invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // 权限申请
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 权限申请返回结果
     *
     * @param requestCode  权限申请请求码
     * @param permissions  申请的权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean hasPermission = false;
            // Assumes grantResults has one entry per permission; only a granted CAMERA entry sets
            // hasPermission.
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.CAMERA.equals(perm) && result == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    break;
                }
            }
            if (hasPermission) {
                // 跳转到活体检测页面
                Intent intent = new Intent(mUniSDKInstance.getContext(), LiveDetectActivity.class);
                // Without options the screen starts with no extras at all.
                if (options != null) {
                    // 是否使用后置摄像头
                    intent.putExtra("isCameraBack", options.getBooleanValue("isCameraBack"));
                    // 是否开启提示音
                    intent.putExtra("openSound", options.getBooleanValue("openSound"));
                    // 算法授权码
                    intent.putExtra("license", options.getString("license"));
                    // 签名串
                    intent.putExtra("signKey", options.getString("signKey"));
                    // 是否开启轻活体
                    intent.putExtra("openLightLive", options.getBooleanValue("openLightLive"));
                    // 是否使用英文提示
                    intent.putExtra("useEnglish", options.getBooleanValue("useEnglish"));

                    // 传递动作列表
                    String actionList = options.getString("actionList"); // 2345 任意组合
                    // A missing or empty list becomes two actions that randomActions picks from
                    // "2345", followed by 1 appended at the end.
                    if (actionList == null || actionList.length()==0) {
                        actionList = randomActions("2345",2).append(1).toString(); // random 2345,1
                    }
                    intent.putExtra("actionList", actionList);
                }

                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LIVE_REQUEST_CODE);
            } else {
                // A denied permission is reported in the same errorCode/errorMessage shape as a
                // detection result.
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("errorCode", LiveHeader.IV_ERROR_CAMERA);
                    data.put("errorMessage", "请检查摄像头权限");
                    callback.invoke(data);
                }
            }
        }
        // Forwarded to the superclass for every request code, including the one handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 获取活体检测结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码（-1成功，0失败）
     * @param data        返回数据Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK carries the screen's "result" bundle. A screen left without a result (0)
        // reaches the front end as an interruption, errorCode 8.
        if (requestCode == LIVE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The screen's outcome comes in a nested Bundle under "result"; if that bundle or the
            // callback is missing, nothing is sent.
            Bundle bundle = data.getBundleExtra("result");
            if (bundle != null && callback != null) {
                JSONObject result = new JSONObject();
                result.put("errorCode", bundle.getInt("errorCode"));
                result.put("errorMessage", bundle.getString("errorMessage"));
                // liveImage is optional; when present, its bytes are Base64-encoded with NO_WRAP,
                // so the string has no line breaks.
                if (bundle != null && bundle.getByteArray("liveImage") != null) {
                    // 图片转成base64返回前台
                    result.put("liveImage", Base64.encodeToString(bundle.getByteArray("liveImage"), Base64.NO_WRAP));
                }
                // 回传数据
                callback.invoke(result);
            }
        } else if (requestCode == LIVE_REQUEST_CODE && callback != null) {
            // Any other result code for this request, such as the screen closing without setting a
            // result, is reported as an interruption.
            JSONObject result = new JSONObject();
            result.put("errorCode", LiveHeader.IV_ERROR_BREAK);
            result.put("errorMessage", "检测中断退出");
            callback.invoke(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by startLive and both result callbacks; it stays set after it is invoked.
     */
    private UniJSCallback callback = null; // 回调函数
    private JSONObject options = null;  // 前台传递数据

}
