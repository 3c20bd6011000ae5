/*
 * Runs a camera-based liveness check and hands the outcome back to the launching activity.
 * onCreate reads options from the Intent, builds the camera session and the views, and creates the
 * sound player. onResume handles the camera permission and then starts detection with an ordered
 * list of facial actions. The camera calls back into update, beginAction, endAction and
 * readyLight, which drive prompts, sounds, the countdown ring and the flash colour. Each outcome
 * goes through one guarded finish path that sets the `finished` flag, releases the camera, puts a
 * bundle under "result" and calls finish(), so only the first outcome is reported.
 */
package com.dravelin.ivs.easy.app;

import app.core.AudioPlayer;
import app.core.ResourceLookup;
import app.core.ScreenUtils;
import app.core.ValueUtils;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelin.ivs.alg.Action;
import com.dravelin.ivs.alg.ActionConfig;
import com.dravelin.ivs.alg.ActionStatus;
import com.dravelin.ivs.alg.FaceQuality;
import com.dravelin.ivs.alg.FaceType;
import com.dravelin.ivs.alg.LightColor;
import com.dravelin.ivs.alg.LiveConfig;
import com.dravelin.ivs.alg.LiveException;
import com.dravelin.ivs.alg.LiveStatus;
import com.dravelin.ivs.camera.CameraConfig;
import com.dravelin.ivs.camera.LiveCallback;
import com.dravelin.ivs.camera.LiveCamera;
import com.dravelin.ivs.camera.MLiveView;
import com.dravelin.ivs.easy.view.FaceLayerView;
import com.dravelin.ivs.easy.view.HookAnimationView;
import com.dravelin.ivs.easy.view.RoundProgressBarView;

import notch.NotchManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 活体检测 Activity
 */
public class LiveDetectActivity extends Activity implements LiveCallback {
    private static final String TAG = LiveDetectActivity.class.getSimpleName();
    /**
     * Passed to requestPermissions; it holds only the camera permission.
     */
    private final String[] permissions = { Manifest.permission.CAMERA};
    /**
     * Comes from the "license" extra. When that extra is absent, initCamera fills it from the
     * Mobile_Live.lic asset; if that read also fails it stays null and is passed to LiveCamera as
     * is.
     */
    private String license;
    private String signKey;
    /**
     * When false the sound player's volume is set to 0. The play calls still run.
     */
    private boolean openSound;
    /**
     * Set by the first finish path (error, live, not-live or pause) so that later callbacks cannot
     * set a second result. onResume clears it.
     */
    private boolean finished;
    /**
     * True while the camera permission dialog is up; it pauses this screen.
     */
    private boolean requestingPermission;
    /**
     * Chooses the back camera in CameraConfig when true and the front camera otherwise.
     */
    private boolean isCameraBack;
    /**
     * Selects the *En string and colour resources, the English sound constants and the English
     * error messages. It also moves the prompt above the face square and skips the hint rectangle.
     */
    private boolean useEnglish;
    /**
     * Created at the end of onCreate. startLive only runs from onResume, so the callbacks that
     * play sounds find it already set.
     */
    private AudioPlayer soundPlayer;
    /**
     * Each character is one decimal digit used as an index into Action.values(). The default is
     * "1".
     */
    private String actionList;       //动作列表
    /**
     * In seconds and clamped to 3..30. It sets both the per-action timeout passed to the camera
     * (in ms) and the length of the progress ring animation.
     */
    private int actionTimeout = 8;   //单个动作检测超时时间,单位:s
    /**
     * Built in readIntentExtras and handed to the camera in initCamera, which only happens when
     * the camera was created.
     */
    private LiveConfig liveConfig;   //活体参数配置
    /**
     * Read from default SharedPreferences. Null turns off writing face images to disk.
     */
    private String saveFolder;       //头像保存路径

    /**
     * Null when construction failed or after releaseCamera, so every use is null-checked.
     */
    private LiveCamera liveCamera;
    /**
     * Filled by startLive from the built list and compared by identity in endAction.
     */
    private Action lastAction;
    private Action secondLastAction;
    /**
     * Becomes 1280x720 with highQualityPixel. The width/height ratio sizes the preview box, and
     * the exact 1280x720 pair also picks the smaller top margin.
     */
    private int previewWidth = 640;  //摄像头预览图像宽度
    private int previewHeight = 480; //摄像头预览图像高度

    /**
     * Captured in onCreate before onResume forces full brightness, and restored in onPause.
     */
    private float originalBrightness;
    /**
     * Created lazily on first use and reused for every later action.
     */
    private ValueAnimator progressAnimator;
    private HookAnimationView successView;
    private RoundProgressBarView progressBar;
    private TextView faceTipText;
    private ImageView faceRing;
    private TextView remindText;
    private RelativeLayout ringContainer;
    private RelativeLayout remindContainer;
    private RelativeLayout previewContainer;
    private RelativeLayout customContainer;
    private FaceLayerView faceLayerView;
    /**
     * Time of the last face-tip refresh. It limits tip changes to one every 500 ms.
     */
    private long lastFaceTipTime = 0;
    private NotchManager notchHelper = NotchManager.getInstance();
    /**
     * android6.0及以上权限申请
     */
    private void requestCameraPermission() {
        // Below API 23 the permission is granted at install, so nothing is requested and
        // requestingPermission stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(Manifest.permission.CAMERA,
                Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                // The flag is set before the dialog opens, so the pause that the dialog causes
                // does not end the screen in onPause.
                requestingPermission = true;
                requestPermissions(permissions, 0);
            }
        }
    }

    /**
     * 读取Intent配置参数
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        license = intent.getStringExtra("license");
        signKey = intent.getStringExtra("signKey");
        openSound = intent.getBooleanExtra("openSound", true);
        isCameraBack = intent.getBooleanExtra("isCameraBack", false);
        // Values outside 3..30 fall back to 8. For example, 2 or 45 give 8, while 3 and 30 are
        // kept.
        int timeout = intent.getIntExtra("actionTimeout", 8);
        if(timeout >= 3 && timeout <= 30) {
            actionTimeout = timeout;
        }else{
            actionTimeout = 8;
        }
        // A null or empty extra gives "1", a single action at index 1, so the list built later is
        // never empty.
        String actions = intent.getStringExtra("actionList");
        if (ValueUtils.isNotEmpty(actions)) {
            actionList = actions;
        } else {
            actionList = "1";
        }
        useEnglish = intent.getBooleanExtra("useEnglish",false);
        boolean highQualityPixel = intent.getBooleanExtra("highQualityPixel", false); // 1280x720:高像素, 640x480:低像素
        boolean openLightLive = intent.getBooleanExtra("openLightLive", false);  // 是否开启炫光活体
        // Only this flag changes the preview size; otherwise the 640x480 defaults stay.
        if(highQualityPixel){
            previewWidth = 1280;
            previewHeight = 720;
        }
        liveConfig = new LiveConfig();
        // minFaceSize is 90 with the light check on and 60 without it. maxFaceSize is 240 for the
        // 1280x720 preview and 180 for 640x480.
        liveConfig.minFaceSize = openLightLive ? 90 : 60; // face min size
        liveConfig.maxFaceSize = highQualityPixel ? 240 : 180;
        liveConfig.checkOcclusion = intent.getBooleanExtra("checkOcclusion", true);
        liveConfig.checkMaskWear = intent.getBooleanExtra("checkMaskWear", true);
        // The extra key here is "closeMouthQuality", not the field name.
        liveConfig.checkMouthClose = intent.getBooleanExtra("closeMouthQuality", false);
        liveConfig.checkMultiFace = intent.getBooleanExtra("checkMultiFace", true);
        liveConfig.checkGlassesWear = intent.getBooleanExtra("checkGlassesWear", false);
        liveConfig.openLightLive = openLightLive;
        // A fixed margin of 30 on every side, independent of the preview size.
        liveConfig.leftPadding = 30;
        liveConfig.topPadding = 30;
        liveConfig.rightPadding = 30;
        liveConfig.bottomPadding = 30;
    }

    /**
     * 初始化摄像头
     */
    private void initCamera() {
        // A license passed in the Intent takes priority. The asset is read only when no extra was
        // given, and its bytes are decoded with the platform default charset.
        if(license == null) {
            byte[] licBytes = readAssetBytes(this, "Mobile_Live.lic");
            if(licBytes != null) {
                license = new String(licBytes);
            }
        }
        try {
            CameraConfig cameraConfig = new CameraConfig();
            //Camera在系统中的id,0表示后置,1表示前置
            cameraConfig.camId = isCameraBack ? CameraConfig.CAMERA_FACING_BACK : CameraConfig.CAMERA_FACING_FRONT;
            cameraConfig.previewWidth = previewWidth;
            cameraConfig.previewHeight = previewHeight;
            // If the constructor throws, liveCamera stays null and finishWithError sets the result
            // and calls finish(). onCreate still continues into initViews and initSoundPlayer, and
            // startLive then does nothing because of its null check.
            liveCamera = new LiveCamera(this, license, signKey, cameraConfig);
        } catch (LiveException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finishWithError(LiveHeader.IV_ERROR_INIT);
        }
        if(liveCamera != null){
            liveCamera.setLiveConfig(liveConfig);
        }
    }

    /**
     * 释放摄像头
     */
    private void releaseCamera() {
        // Safe to call repeatedly, because the field is nulled after destroy. It is called from
        // every finish path, from onPause and from onDestroy.
        if(liveCamera != null){
            liveCamera.destroy();
            liveCamera = null;
        }
    }

    /**
     * 开始活体检测
     */
    private void startLive(){
        // Does nothing when camera creation failed.
        if(liveCamera != null){
            try {
                // Has one entry per character of the action string. Because that string is never
                // empty, the size-1 index below is valid. A bad character raises LiveException,
                // which the catch below turns into IV_ERROR_PARAM.
                ArrayList<ActionConfig> actionList = buildActionList();
                // endAction compares against lastAction to show the final "detecting" text instead
                // of the success tick. secondLastAction is set only when there are more than two
                // actions.
                lastAction = actionList.get(actionList.size()-1).action; //最后一个动作
                if(actionList.size() > 2) {
                    secondLastAction = actionList.get(actionList.size() - 2).action; //倒数第二个动作
                }
                // This activity receives the update, beginAction, endAction and readyLight
                // callbacks.
                liveCamera.startLive(actionList, LiveDetectActivity.this);
            } catch (LiveException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                finishWithError(LiveHeader.IV_ERROR_PARAM);
            }
        }
    }

    private ArrayList<ActionConfig> buildActionList() throws LiveException {
        ArrayList<ActionConfig> actionList = new ArrayList<>();
        // Each character is parsed on its own, so "132" gives indices 1, 3 and 2. Repeats are
        // kept. A non-digit such as ',' fails the parse, and a digit past the end of
        // Action.values() fails the array access; both are rethrown as LiveException naming that
        // character.
        for(int i = 0; i < this.actionList.length(); i++){
            char actionChar = this.actionList.charAt(i);
            try {
                int actionIndex = Integer.parseInt(actionChar + "");
                Action action = Action.values()[actionIndex];
                ActionConfig config = new ActionConfig();
                config.action = action;
                // Converts seconds to milliseconds, so 8 becomes 8000. The 2000 ms preparation
                // interval is the same for every action.
                config.actionTimeout = actionTimeout * 1000;
                config.prepareInterval = 2000;
                actionList.add(config);
            } catch (Exception e) {
                e.printStackTrace();
                throw new LiveException("sdk can not parse action: " + actionChar);
            }
        }
        return actionList;
    }

    private void initSoundPlayer() {
        soundPlayer = new AudioPlayer(this);
        // Muting uses a volume of 0.0, so the play calls elsewhere need no openSound check.
        soundPlayer.setVolume(openSound ? 0.8f : 0.0f);
    }

    private void stopSoundPlayer() {
        if (soundPlayer != null) {
            // Only the onPause path calls this; the other finish paths leave the player as it is.
            soundPlayer.stop();
        }
    }

    /**
     * 显示动作提示
     */
    private void showActionHint(Action action) {
        // Hides the tick left by the previous action first. Each of the five branches sets the
        // prompt text and restarts the progress ring. An action matching none of them keeps the
        // old text and gets no ring.
        hideSuccessView();
        if (action == Action.Still) {
            remindText.setText(useEnglish ?
                    ResourceLookup.getResourceId(this, "string", "keepStillTextEn") :
                    ResourceLookup.getResourceId(this, "string", "keepStillText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimation();
        }
        if (action == Action.Nod) {
            remindText.setText(useEnglish ?
                    ResourceLookup.getResourceId(this, "string", "nodHeadTextEn") :
                    ResourceLookup.getResourceId(this, "string", "nodHeadText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimation();
        }
        if (action == Action.Shake) {
            remindText.setText(useEnglish ?
                    ResourceLookup.getResourceId(this, "string", "shakeHeadTextEn") :
                    ResourceLookup.getResourceId(this, "string", "shakeHeadText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimation();
        }
        if (action == Action.Blink) {
            remindText.setText(useEnglish ?
                    ResourceLookup.getResourceId(this, "string", "blinkEyeTextEn") :
                    ResourceLookup.getResourceId(this, "string", "blinkEyeText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimation();
        }
        if (action == Action.OpenMouth) {
            remindText.setText(useEnglish ?
                    ResourceLookup.getResourceId(this, "string", "openMouthTextEn") :
                    ResourceLookup.getResourceId(this, "string", "openMouthText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimation();
        }
    }

    private void playActionSound(Action action) {
        // Uses the same five actions as showActionHint. Any other action plays nothing.
        if (action == Action.Still) {
            soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_KEEPSTILL : AudioPlayer.ACTION_TYPE_KEEPSTILL);
        } else if (action == Action.Nod) {
            soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_NODHEAD : AudioPlayer.ACTION_TYPE_NODHEAD);
        } else if (action == Action.Shake) {
            soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_SHAKEHEAD : AudioPlayer.ACTION_TYPE_SHAKEHEAD);
        } else if (action == Action.Blink) {
            soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_BLINKEYE : AudioPlayer.ACTION_TYPE_BLINKEYE);
        } else if (action == Action.OpenMouth) {
            soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_OPENMOUTH : AudioPlayer.ACTION_TYPE_OPENMOUTH);
        }
    }

    private void adaptNotch() {
        Log.i(TAG,Build.MODEL+"is not notchScreen device");
        // The notch flags are applied only when the helper reports a notch. This runs right after
        // setContentView, before any layout is measured.
        if (notchHelper.hasNotch(this)) {
            notchHelper.applyNotchFlags(this);
        }
    }

    /**
     * 切换横竖屏时调整界面大小
     */
    private void adjustLayout() {
        // Repeats the preview, face-square, ring and prompt geometry for the new orientation.
        // Example for a 640x480 preview: portrait with screen width 1080 gives width 1080/5*3 =
        // 648 and height 648*640/480 = 864. Landscape with screen height 1080 gives height 864 and
        // width 864*480/640 = 648.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        if (ScreenUtils.isLandscape(this)) {
            params.height = ScreenUtils.getScreenHeight(this) * 4 / 5;  // 使用高度换算宽度
            params.width = params.height * previewHeight / previewWidth;
        } else {
            params.width = ScreenUtils.getScreenWidth(this) / 5 * 3;
            params.height = params.width * previewWidth / previewHeight;
        }
        // Only the exact 1280x720 preview uses a screen-height/16 top margin. For a 1920-tall
        // screen that is 120 instead of 240.
        if(previewWidth == 1280 && previewHeight == 720){
            params.topMargin = ScreenUtils.getScreenHeight(this) / 16;
        }else{
            params.topMargin = ScreenUtils.getScreenHeight(this) / 8;
        }
        // Centres the box horizontally. A negative value results if the box is wider than the
        // screen.
        params.leftMargin = (ScreenUtils.getScreenWidth(this) - params.width) / 2;
        previewContainer.setLayoutParams(params);
        int rectLength = params.width;
        int rectLeft = params.leftMargin;
        // In portrait the face square's side equals the box width and it is centred vertically in
        // the box. With 648x864 it starts (864-648)/2 = 108 below the box top.
        int rectTop = params.topMargin + (params.height - params.width) / 2;
        if (ScreenUtils.isLandscape(this)) {
            // In landscape the square is 3/4 of the box width and centred both ways. With 648x864
            // the side is 486, the left edge moves in 81 and the top moves down (864-486)/2 = 189.
            rectLength = params.width * 3 / 4;
            rectLeft = params.leftMargin + (params.width - rectLength) / 2;
            rectTop = params.topMargin + (params.height - rectLength) / 2;
        }
        faceLayerView.drawHollowRect(new RectF(rectLeft, rectTop, rectLeft + rectLength, rectTop + rectLength));
        RelativeLayout.LayoutParams ringParams = (RelativeLayout.LayoutParams) faceRing.getLayoutParams();
        // The ring is 1.2 times the square and centred on it. A side of 500 gives a 600-wide ring
        // starting 50 left of and 50 above the square.
        ringParams.leftMargin = rectLeft - rectLength / 10;
        ringParams.width = rectLength + rectLength / 5;
        ringParams.height = ringParams.width;
        ringParams.topMargin = rectTop - (ringParams.height - rectLength) / 2;
        faceRing.setLayoutParams(ringParams);
        RelativeLayout.LayoutParams containParams = (RelativeLayout.LayoutParams) ringContainer.getLayoutParams();
        // Adds a 1 px border on each side, so the container is side+2 square.
        containParams.topMargin = rectTop - 1;
        containParams.leftMargin = rectLeft - 1;
        containParams.height = rectLength + 2;
        containParams.width = rectLength + 2;
        ringContainer.setLayoutParams(containParams);
        RelativeLayout.LayoutParams remindParams = (RelativeLayout.LayoutParams) remindContainer.getLayoutParams();
        // Places the prompt one tenth of the side below the square's top, with the same width as
        // the square.
        remindParams.topMargin = rectTop + rectLength / 10;
        remindParams.width = rectLength;
        remindParams.leftMargin = rectLeft;
        remindContainer.setLayoutParams(remindParams);
    }

    private void initPreviewLayout() {
        // Uses the same sizing formulas as adjustLayout. Integer division happens before the
        // multiplication, so a width of 1081 gives 1081/5 = 216, then 648.
        previewContainer = findViewById(ResourceLookup.getResourceId(this, "id", "face_preview_container"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        if (ScreenUtils.isLandscape(this)) {
            params.height = ScreenUtils.getScreenHeight(this) * 4 / 5;  // 使用高度换算宽度
            params.width = params.height * previewHeight / previewWidth;
        } else {
            params.width = ScreenUtils.getScreenWidth(this) / 5 * 3;
            params.height = params.width * previewWidth / previewHeight;
        }
        if(previewWidth == 1280 && previewHeight == 720){
            params.topMargin = ScreenUtils.getScreenHeight(this) / 16;
        }else{
            params.topMargin = ScreenUtils.getScreenHeight(this) / 8;
        }
        params.leftMargin = (ScreenUtils.getScreenWidth(this) - params.width) / 2;
        previewContainer.setLayoutParams(params);
        if(liveCamera != null) {
            // The camera preview is added only when the camera exists. It fills the box and is
            // centred in it, with the built-in face outline turned off.
            MLiveView livePreview = liveCamera.getPreview(this);
            livePreview.showFaceLocation = false;
            RelativeLayout.LayoutParams previewParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            previewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            previewContainer.addView(livePreview, previewParams);
        }
    }

    /**
     * 布局初始化
     */
    private void initViews() {
        // The layout and every view below are resolved by resource name at runtime rather than
        // through generated constants.
        setContentView(ResourceLookup.getResourceId(this, "layout", "activity_livedetectv2"));
        // 适配刘海屏或挖孔屏
        adaptNotch();
        // 预览图像布局
        initPreviewLayout();

        // 证书一年内到期时显示到期日期
        try {
            String expireDate = LiveCamera.getExpireDate(license);
            // Both values are yyyyMMdd integers, so a difference under 10000 means the expiry is
            // less than a year away. An expiry one calendar year ahead gives exactly 10000 and is
            // not shown, while an expiry already past gives a negative difference and is shown. A
            // null date or a parse failure is caught and leaves the text unchanged.
            int expire = Integer.parseInt(expireDate);
            int current = Integer.parseInt(currentDate());
            if (expire - current - 10000 < 0) {
                TextView licenseText = findViewById(ResourceLookup.getResourceId(this, "id", "face_license_text"));
                licenseText.setText(expireDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 界面布局
        previewContainer = findViewById(ResourceLookup.getResourceId(this, "id", "face_preview_container"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        faceLayerView = findViewById(ResourceLookup.getResourceId(this, "id", "face_mask_layer"));
        int rectLength = params.width;
        int rectLeft = params.leftMargin;
        // Uses the same face-square geometry as adjustLayout, so the overlay hole, ring and
        // container stay aligned with the preview.
        int rectTop = params.topMargin + (params.height - params.width) / 2;
        if(ScreenUtils.isLandscape(this)){
            rectLength = params.width * 3 / 4;
            rectLeft = params.leftMargin + (params.width - rectLength) / 2;
            rectTop = params.topMargin + (params.height - rectLength) / 2;
        }
        faceLayerView.drawHollowRect(new RectF(rectLeft, rectTop, rectLeft + rectLength, rectTop + rectLength));
        // The hint rectangle is drawn only in the non-English layout.
        if(!useEnglish){
            faceLayerView.drawHintRect(new RectF(rectLeft, rectTop, rectLeft + rectLength, rectTop + rectLength));
        }
        faceRing = findViewById(ResourceLookup.getResourceId(this, "id", "face_mask_ring"));
        RelativeLayout.LayoutParams ringParams = (RelativeLayout.LayoutParams) faceRing.getLayoutParams();
        ringParams.leftMargin = rectLeft - rectLength / 10;
        ringParams.width = rectLength + rectLength / 5;
        ringParams.height = ringParams.width;
        ringParams.topMargin = rectTop - (ringParams.height - rectLength) / 2;
        faceRing.setLayoutParams(ringParams);
        ringContainer = findViewById(ResourceLookup.getResourceId(this, "id", "face_ring_rl"));
        RelativeLayout.LayoutParams containParams = (RelativeLayout.LayoutParams) ringContainer.getLayoutParams();
        containParams.topMargin = rectTop - 1;
        containParams.leftMargin = rectLeft - 1;
        containParams.height = rectLength + 2;
        containParams.width = rectLength + 2;
        ringContainer.setLayoutParams(containParams);
        progressBar = findViewById(ResourceLookup.getResourceId(this, "id", "face_progress_bar"));
        successView = findViewById(ResourceLookup.getResourceId(this, "id", "face_action_success"));
        remindContainer = findViewById(ResourceLookup.getResourceId(this, "id", "face_remind_container"));
        RelativeLayout.LayoutParams remindParams = (RelativeLayout.LayoutParams) remindContainer.getLayoutParams();
        // In English the prompt sits a quarter side above the square; otherwise it sits one tenth
        // of the side inside it. Its width is 1.5 sides, shifted left by a quarter side to stay
        // centred. A side of 648 gives width 972 starting 162 left of the square.
        remindParams.topMargin = useEnglish ? rectTop - rectLength/4 : rectTop + rectLength / 10;
        remindParams.width = rectLength + rectLength / 2;
        remindParams.leftMargin = rectLeft - rectLength/4;
        remindContainer.setLayoutParams(remindParams);
        remindText = findViewById(ResourceLookup.getResourceId(this, "id", "face_remind_text"));
        remindText.setText(useEnglish ?
                ResourceLookup.getResourceId(this, "string", "facePrepareTextEn") :
                ResourceLookup.getResourceId(this, "string", "facePrepareText"));
        remindText.setTextColor(getResources().getColor(useEnglish ?
                ResourceLookup.getResourceId(this, "color", "remindTextColorEn") :
                ResourceLookup.getResourceId(this, "color", "remindTextColor")));
        faceTipText = findViewById(ResourceLookup.getResourceId(this, "id", "face_toast_text"));
        faceTipText.setTextColor(getResources().getColor(useEnglish ?
                ResourceLookup.getResourceId(this, "color", "toastTextColorEn") :
                ResourceLookup.getResourceId(this, "color", "toastTextColor")));
        Button quitBtn = findViewById(ResourceLookup.getResourceId(this, "id", "face_quit_button"));
        // Sets the accessibility label of the quit button in the chosen language.
        quitBtn.setContentDescription(useEnglish? "return":"返回");
        quitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping quit reports IV_ERROR_BREAK through the same guarded finish path.
                finishWithError(LiveHeader.IV_ERROR_BREAK);
            }
        });

        // 自定义区域
        customContainer = findViewById(ResourceLookup.getResourceId(this, "id", "face_custom_container"));
        // The custom area is optional. If lookup or inflation throws, the area stays empty and a
        // log line is written. Otherwise it is placed directly below the ring's bottom edge.
        try{
            View customView = LayoutInflater.from(this).inflate(ResourceLookup.getResourceId(this, "layout", "sdk_user_custom_view"),null);
            RelativeLayout.LayoutParams customParams = (RelativeLayout.LayoutParams) customContainer.getLayoutParams();
            customParams.topMargin = ringParams.topMargin + ringParams.height;
            customContainer.setLayoutParams(customParams);
            customContainer.addView(customView);
        }catch (Exception e){
            Log.i(TAG,"sdk not find sdk_user_custom_view.xml");
        }
    }

    /**
     * 返回错误信息
     *
     * @param errorCode 错误码定义
     */
    private void finishWithError(int errorCode) {
        // Cancels the animation, hides the tick and releases the camera before setting the result.
        // Errors also return RESULT_OK, and the outcome is read from errorCode in the "result"
        // bundle.
        if (!finished) {
            finished = true;
            cancelProgressAnimation();
            hideSuccessView();
            releaseCamera();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", errorCode);
            bundle.putString("errorMessage", getErrorMessage(errorCode));
            intent.putExtra("result", bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 返回活体情况下处理情况
     *
     * @param faceQuality 人脸检测结果对象
     */
    private void finishWithLive(FaceQuality faceQuality) {
        if (!finished) {
            finished = true;
            cancelProgressAnimation();
            hideSuccessView();
            releaseCamera();
            // Converts the SDK's x, y, width and height into edge coordinates. For example, x=100,
            // y=80, w=200, h=240 gives (100, 80, 300, 320).
            RectF face =
                    new RectF(faceQuality.x, faceQuality.y, faceQuality.x + faceQuality.width,
                            faceQuality.y + faceQuality.height);
            byte[] image = faceQuality.faceData;
            // 保存人脸
            if (saveFolder != null) {
                // The file name is a millisecond timestamp plus "-0.jpg" for a live result. A
                // failed write is only logged, and the image is still returned in the bundle.
                final String savePath = saveFolder + File.separator + currentTimestamp() + "-0.jpg";
                saveBytesToFile(image, savePath);
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", LiveHeader.IV_ERROR_NONE);
            bundle.putString("errorMessage", getErrorMessage(LiveHeader.IV_ERROR_NONE));
            bundle.putByteArray("liveImage", image);
            bundle.putParcelable("faceRect", face);
            intent.putExtra("result", bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 返回检测情况下处理情况
     *
     * @param faceQuality 人脸检测结果对象
     */
    private void finishWithNotLive(FaceQuality faceQuality) {
        if (!finished) {
            finished = true;
            cancelProgressAnimation();
            hideSuccessView();
            releaseCamera();
            RectF face =
                    new RectF(faceQuality.x, faceQuality.y, faceQuality.x + faceQuality.width,
                            faceQuality.y + faceQuality.height);
            byte[] image = faceQuality.faceData;
            if (saveFolder!= null) {
                // Same as the live path except for the "-1.jpg" suffix and the IV_ERROR_NOTLIVE
                // code.
                final String savePath = saveFolder + File.separator + currentTimestamp() + "-1.jpg";
                saveBytesToFile(image, savePath);
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", LiveHeader.IV_ERROR_NOTLIVE);
            bundle.putString("errorMessage", getErrorMessage(LiveHeader.IV_ERROR_NOTLIVE));
            bundle.putByteArray("liveImage", image);
            bundle.putParcelable("faceRect", face);
            intent.putExtra("result", bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 人脸检测结果显示
     * @param faceType 人脸检测结果类型
     */
    private void showFaceTypeHint(FaceType faceType) {
        // The visibility switch runs on every call. A valid face shows the action prompt and hides
        // the tip, and any other type hides the prompt.
        if (faceType == FaceType.HS_FACE_TYPE_VALID) {
            remindText.setVisibility(View.VISIBLE);
            faceTipText.setVisibility(View.GONE);
        } else {
            remindText.setVisibility(View.GONE);
        }

        // Tip text changes are throttled to one every 500 ms, and the timestamp resets even for
        // valid or unmatched types. So a valid frame at t=0 followed by a no-face frame at t=300
        // shows no tip until a call after t=500.
        if (System.currentTimeMillis() - lastFaceTipTime > 500) {
            if (faceType == FaceType.HS_FACE_TYPE_NULL) {
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceNullTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceNullText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_MULTI) {
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceMultiTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceMultiText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_OUTSIDE) {
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceOutsideTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceOutsideText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_FAR) {
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceFarTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceFarText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_CLOSE) {
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceCloseTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceCloseText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_YAW || faceType == FaceType.HS_FACE_TYPE_PITCH
                || faceType == FaceType.HS_FACE_TYPE_ROLL){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceYawTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceYawText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_BLUR){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceBlurTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceBlurText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_MASK){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceMaskTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceMaskText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_LIGHT){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceLightTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceLightText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_OCCLUSION){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceOcclusionTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceOcclusionText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_GLASSES){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceGlassesTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceGlassesText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_MOVING){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceMovingTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceMovingText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_MOUTH_OPEN){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceMouthOpenTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceMouthOpenText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            } else if(faceType == FaceType.HS_FACE_TYPE_EYES_CLOSE){
                final int faceErrorId = useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "faceEyesCloseTextEn") :
                        ResourceLookup.getResourceId(this, "string", "faceEyesCloseText");
                faceTipText.setText(faceErrorId);
                faceTipText.setVisibility(View.VISIBLE);
            }
            lastFaceTipTime = System.currentTimeMillis();
        }
    }

    /**
     * 人脸进度条动画
     */
    private void startProgressAnimation() {
        // Each action restarts the ring from 0 on a 0..1000 scale. An 8 s timeout fills it at 125
        // units per second with the linear interpolator.
        progressBar.setProgress(0);
        progressBar.setMaxProgress(1000);
        // The animator is built once. Its duration comes from actionTimeout, which only changes in
        // readIntentExtras during onCreate, so reuse keeps the right length.
        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofInt(0, 1000);
            progressAnimator.setDuration(actionTimeout * 1000L);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (progressBar != null) {
                        // The progress bar is null-checked because the listener can fire after the
                        // views are gone.
                        progressBar.setProgress((int) animation.getAnimatedValue());
                    }
                }
            });
        }
        progressAnimator.start();
    }

    private void cancelProgressAnimation() {
        if (progressAnimator != null) {
            // cancel() stops the ring at its current value. The finish paths use it so the ring
            // does not keep running.
            progressAnimator.cancel();
        }
    }

    private void endProgressAnimation() {
        if (progressAnimator != null) {
            // end() jumps straight to 1000, so a passed action shows a full ring.
            progressAnimator.end();
        }
    }

    private void showSuccessView() {
        if (successView != null) {
            successView.setVisibility(View.VISIBLE);
            successView.startTickAnim();
        }
    }

    protected void hideSuccessView() {
        if (successView != null) {
            successView.setVisibility(View.GONE);
            successView.clearAnimation();
        }
    }

    /**
     * 获取对应的错误信息字符串
     * @param errorCode 错误码
     * @return 错误信息字符串
     */
    private String getErrorMessage(int errorCode) {
        // The message language follows useEnglish. A code matching none of the branches gives "".
        if (errorCode == LiveHeader.IV_ERROR_NONE) {
            return useEnglish ? "live detect pass" : "活体检测通过";
        }
        if (errorCode == LiveHeader.IV_ERROR_NOTLIVE) {
            return useEnglish ? "live detect fail" : "活体检测未通过";
        }
        if (errorCode == LiveHeader.IV_ERROR_INIT) {
            return useEnglish ? "live init fail" : "SDK初始化失败";
        }
        if (errorCode == LiveHeader.IV_ERROR_CAMERA) {
            return useEnglish ? "open camera fail" : "摄像头打开失败";
        }
        if (errorCode == LiveHeader.IV_ERROR_TIMEOUT) {
            return useEnglish ? "detect timeout fail" : "检测超时失败";
        }
        if (errorCode == LiveHeader.IV_ERROR_FACE) {
            return useEnglish ? "face detect error" : "人脸检测异常失败";
        }
        if (errorCode == LiveHeader.IV_ERROR_ACTION) {
            return useEnglish ? "action is incorrect" : "动作不规范失败";
        }
        if (errorCode == LiveHeader.IV_ERROR_PARAM) {
            return useEnglish ? "config parameter error" : "参数设置错误失败";
        }
        if (errorCode == LiveHeader.IV_ERROR_BREAK) {
            return useEnglish ? "interrupt while detect" : "检测中断退出";
        }
        return "";
    }

    private int lightColorToArgb(LightColor color) {
        // Each channel is 0 or 1, scaled to 255 with rounding and packed as A<<24|R<<16|G<<8|B.
        // White gives 0xFFFFFFFF and Red gives 0xFFFF0000. Any other value, including null, leaves
        // everything at 0, which is fully transparent.
        float alpha = 0.0f;
        float red = 0.0f;
        float green = 0.0f;
        float blue = 0.0f;
        if (color == LightColor.White) {
            alpha = blue = green = red = 1.0f;
        } else if (color == LightColor.Red) {
            red = 1.0f;
            alpha = 1.0f;
        } else if (color == LightColor.Green) {
            green = 1.0f;
            alpha = 1.0f;
        } else if (color == LightColor.Blue) {
            blue = 1.0f;
            alpha = 1.0f;
        }
        alpha *= 255;
        red *= 255;
        green *= 255;
        blue *= 255;
        return (int) (alpha + 0.5F) << 24 | (int) (red + 0.5F) << 16 | (int) (green + 0.5F) << 8 | (int) (blue + 0.5F);
    }

    /**
     * 保存对应字节流为本地图片
     *
     * @param bytes 字节流
     * @param path 保存地址
     */
    private static void saveBytesToFile(byte[] bytes, String path) {
        // try-with-resources closes the stream even when the write fails. An existing file at the
        // path is overwritten, and errors are only logged, so the caller is never told.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String currentDate() {
        // Uses the yyyyMMdd form so the result compares numerically with the license expiry in
        // initViews.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    private String currentTimestamp() {
        // Millisecond resolution keeps file names from two results in the same second apart.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * 读取Assets目录下文件
     *
     * @param context 安卓应用的Context
     * @param fileName 文件名
     */
    private static byte[] readAssetBytes(Context context, String fileName) {
        try {
            InputStream ins = context.getAssets().open(fileName);
            // available() is taken as the file size. A missing asset or a reported size of 0
            // returns null, which makes initCamera keep a null license.
            int length = ins.available();
            if (length <= 0) {
                return null;
            }
            byte[] data = new byte[length];
            ins.read(data);
            ins.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which happens later in initViews.
        super.onCreate(savedInstanceState);
        // 去除标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 去除状态栏
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 让应用主窗口保持屏幕高亮(避免关闭)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 读取Intent中的输入参数
        readIntentExtras();
        // Read here, before onResume sets full brightness, so that onPause can restore it.
        originalBrightness = ScreenUtils.getScreenBrightness(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When this key is unset, face images are not written to disk.
        saveFolder = settings.getString("HSFaceLiveSaveFolder", null);
        // Extras must be read first because the camera needs the license, preview size and
        // liveConfig. The camera must come before the views because initPreviewLayout attaches its
        // preview and initViews reads the license expiry.
        initCamera();
        initViews();
        initSoundPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen at full brightness while it is in front.
        ScreenUtils.setScreenBrightness(this, 1.0f);
        finished = false;
        // If the permission is already held, or the API is below 23, the flag stays false and
        // detection starts in this same call.
        requestCameraPermission();
        // Detection starts at the resume that follows the grant.
        if (!requestingPermission) {
            startLive();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The brightness is restored on every pause, including the one caused by the permission
        // dialog.
        ScreenUtils.setScreenBrightness(this, originalBrightness);
        // onPause also runs after every finish() call. The finished flag stops it from overwriting
        // a result that is already set with RESULT_CANCELED. When the user leaves mid-detection,
        // this path returns RESULT_CANCELED with no result bundle. The permission dialog's pause
        // leaves the screen open.
        if (!finished && !requestingPermission) {
            finished = true;
            // This is the only path that stops the sound player.
            stopSoundPlayer();
            cancelProgressAnimation();
            hideSuccessView();
            releaseCamera();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clearing the flag means the next pause ends the screen normally.
        requestingPermission = false;
        // Refused, the screen ends with errorCode 3; granted, onResume starts detection.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finishWithError(LiveHeader.IV_ERROR_CAMERA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing again does nothing if a finish path already released the camera.
        releaseCamera();
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only when the activity handles configuration changes itself; otherwise Android
        // recreates it and onCreate rebuilds the layout.
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "newConfig.screenHeightDp:" + newConfig.screenHeightDp + ", newConfig.screenWidthDp:"
                + newConfig.screenWidthDp);
        Log.i(TAG, "screenHeight:" + ScreenUtils.getScreenWidth(this) + ", screenWidth:"
                + ScreenUtils.getScreenHeight(this));
        adjustLayout();
    }

    @Override
    public void update(FaceQuality faceQuality, LiveStatus liveStatus) {
        // The face hint refreshes on every update. Only Fail, Live and NotLive end the screen, and
        // any other status just updates hints.
        showFaceTypeHint(faceQuality.faceType);
        if (liveStatus == LiveStatus.Fail) { // 出现异常
            if(liveCamera != null){
                // Detection is stopped on the camera before the finish path destroys it.
                liveCamera.stopLive();
            }
            finishWithError(LiveHeader.IV_ERROR_FACE);
        } else if (liveStatus == LiveStatus.Live) { // 判活通过
            if(liveCamera != null){
                liveCamera.stopLive();
            }
            finishWithLive(faceQuality);
        } else if (liveStatus == LiveStatus.NotLive) { // 判活为假
            if(liveCamera != null){
                liveCamera.stopLive();
            }
            finishWithNotLive(faceQuality);
        }
    }

    /**
     * 动作开始
     *
     * @param action 动作
     */
    @Override
    public void beginAction(Action action) {
        // The sound starts before the prompt. Showing the prompt also restarts the progress ring.
        playActionSound(action);
        showActionHint(action);
    }

    /**
     * 动作结束
     *
     * @param action 动作
     * @param result 结果
     */
    @Override
    public void endAction(Action action, ActionStatus result) {
        if (result == ActionStatus.ActionPass) {
            endProgressAnimation();
            // 判断是否最后一个动作
            if (action == lastAction) { // 最后一个动作
                remindText.setText(useEnglish ?
                        ResourceLookup.getResourceId(this, "string", "liveDetectTextEn") :
                        ResourceLookup.getResourceId(this, "string", "liveDetectText"));
                remindText.setVisibility(View.VISIBLE);
            } else {
                showSuccessView();
                remindText.setText("");
                // With two or fewer actions secondLastAction is null, so every earlier pass plays
                // "good". Matching is by identity, so repeats collide: with "121", passing the
                // first action already equals lastAction and shows the detecting text.
                if (secondLastAction != null && action == secondLastAction) { // 倒数第二个动作
                    soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_VERYGOOD : AudioPlayer.ACTION_TYPE_VERYGOOD);
                } else {
                    soundPlayer.play(useEnglish ? AudioPlayer.ACTION_TYPE_EN_GOOD : AudioPlayer.ACTION_TYPE_GOOD);
                }
            }
        } else if (result == ActionStatus.ActionTimeout) {
            if(liveCamera != null){
                liveCamera.stopLive();
            }
            finishWithError(LiveHeader.IV_ERROR_TIMEOUT);
        } else if (result == ActionStatus.ActionMutex) {
            if(liveCamera != null){
                liveCamera.stopLive();
            }
            finishWithError(LiveHeader.IV_ERROR_ACTION);
        }
    }

    /**
     * 炫彩光开始
     */
    @Override
    public void readyLight(LightColor lightColor) {
        Log.i(TAG,"begin light :"+lightColor);
        if (faceLayerView != null) {
            // Repaints the overlay background with the packed colour, for example Green gives
            // 0xFF00FF00.
            faceLayerView.updateBgColor(lightColorToArgb(lightColor));
        }
    }

}
