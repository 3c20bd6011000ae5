/*
 * Wraps a native face-liveness library. The constructor copies the bundled model assets to the
 * external cache, checks the device, configures and initializes the library, and starts a worker
 * thread. Callers push camera frames through feedFrame into the worker's single-slot buffer. The
 * worker converts each frame to RGB, then runs either single-frame detection or a per-frame action
 * sequence, and posts results as Messages to a main-looper Handler, which handleMessage turns into
 * LiveCallback calls. Calls go in this order: construct, optionally applyConfig, startLive before
 * frames are processed, stopLive to pause, and release to end the thread and uninitialize the
 * library.
 */
package com.dravelin.ivs.alg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravelin.ivs.camera.LiveCallback;
import com.dravelin.live.vl.sdk.THIDFaceLiveResult;
import com.dravelin.live.vl.sdk.THIDFacePoint;
import com.dravelin.live.vl.sdk.THIDFaceRect;
import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs face liveness detection on a worker thread and reports to a LiveCallback on the main
 * thread. Message codes are 1 for update, 2 for beginAction, 3 for endAction and 4 for readyLight.
 */
public class LiveDetector implements Handler.Callback {
    private static final String TAG = LiveDetector.class.getSimpleName();
    /**
     * True only after init returned 0. The public constructor throws otherwise, so this stays
     * false only for the protected constructor, and feedFrame drops every frame while it is false.
     */
    private boolean ready = false;
    /**
     * Created by startWorker and set to null by stopWorker, so after release both feedFrame and
     * startLive skip the worker.
     */
    private DetectThread worker = null;
    /**
     * Volatile because the caller sets it while the worker loop reads it. Clearing it ends run().
     */
    private volatile boolean detecting = false;
    /**
     * Written by startLive and stopLive on the caller's thread and read on the main thread in
     * handleMessage.
     */
    private LiveCallback callback = null;
    /**
     * Set by startLive: true only for a non-empty action list. Together with openLightLive, it
     * makes the worker use detectFrame instead of detectSingle.
     */
    private boolean actionMode = false;
    /**
     * Changed only by applyConfig with a non-null config. It turns the Still action into a
     * sequence of flash colors in updateAction.
     */
    private boolean openLightLive = false;
    /**
     * Sixteen bytes from the library. packResult uses it with licenseKey to wrap signed results.
     */
    private String randomKey = null;
    /**
     * The appKey given at construction. packResult adds the envelope step only when it is
     * non-empty.
     */
    private String licenseKey = null;
    /**
     * Read from default shared preferences and null when unset. While non-null, detectFrame writes
     * JPEG snapshots into this folder.
     */
    private String saveFolder = null;
    /**
     * Bound to the main looper, so every LiveCallback method runs on the main thread, whatever
     * thread posts.
     */
    private Handler handler;

    /**
     * Leaves ready false and creates neither handler nor worker, so frames are ignored and
     * startLive only stores the callback and resets the library.
     */
    protected LiveDetector(){
    }

    /**
     * The steps run in order: the models must be on disk before init reads the folder, and the
     * handler must exist before the worker starts posting. Any failure throws LiveException before
     * the worker is created.
     */
    public LiveDetector(Context context, String appID, String appKey) throws LiveException {
        Log.i(TAG, "SDKInfo = android-D20231222-V3.5.2");
        String models = context.getExternalCacheDir().getPath() + File.separator + "HSFaceData";
        // copy models to cache folder
        try{
            // copyAssets skips files that already exist, so a copy only happens on the first run.
            // Any failure is replaced by a storage message, and the original exception is not
            // kept.
            copyAssets(context, "HSFaceData", models);
        }catch (Exception e){
            throw new LiveException("copy models failed, please check storage cache");
        }
        // check device security
        if(!FaceLive.RootDetector.isDeviceClean()) {
            throw new LiveException("the device is unsafe");
        }
        // init sdk
        if(appKey != null && ! isAscii(appKey)){
            throw new LiveException(1);
        }
        // Both values come from the default preferences. A missing log path reaches setLiveConfig
        // as null.
        saveFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("HSFaceLiveSaveFolder", null);
        String logFile = PreferenceManager.getDefaultSharedPreferences(context).getString("HSFaceLiveLogPath", null);
        THIDLiveDetectLibrary lib = THIDLiveDetectLibrary.INSTANCE;
        lib.setLiveConfig("debug_log_path", logFile);
        lib.setLiveConfig("release_date", "20231222");
        lib.setLiveConfig("target_platform", "android");
        // 0 means success. Any other code is thrown as the LiveException code.
        int ret = lib.init(models, appID, appKey);
        Log.i(TAG, "liveInit = " + ret);
        if(ret == 0){
            ready = true;
            licenseKey = appKey;
            // Generated only after a successful init, because the library produces the bytes.
            randomKey = generateRandomKey();
            handler = new Handler(Looper.getMainLooper(), this);
            startWorker();
        }else{
            throw new LiveException(ret);
        }
    }

    public static String getVersion(){
        return "3.5.2";
    }

    /**
     * Static, so it can be called without constructing a detector. The return code of
     * checkLicExpire is ignored: the result is whatever integer the library wrote into expire, as
     * a decimal string, or "0" if it wrote nothing.
     */
    public static String getLicenseExpire(String key){
        IntByReference expire = new IntByReference(0);
        THIDLiveDetectLibrary lib = THIDLiveDetectLibrary.INSTANCE;
        lib.checkLicExpire(key, expire);
        return String.valueOf(expire.getValue());
    }

    /**
     * detecting is set before start so the loop does not exit at once. running starts false so
     * feedFrame drops frames until startLive.
     */
    private void startWorker(){
        detecting = true;
        worker = new DetectThread();
        worker.setRunning(false);
        worker.start();
    }

    /**
     * The field is nulled before the join, so a concurrent feedFrame sees no worker. interrupt
     * alone does not end the loop; the loop exits on the cleared detecting flag. The join waits
     * for a detection call that is already running to finish.
     */
    private void stopWorker(){
        detecting = false;
        try {
            Thread t = worker;
            worker = null;
            if(t != null) {
                t.interrupt();
                t.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts handleMessage's arg1: 1 pass, 2 mutex, 3 timeout. Any other value, including 0,
     * gives ActionWait.
     */
    private ActionStatus toActionStatus(int code){
        ActionStatus status = ActionStatus.ActionWait;

        switch (code){
            case 3:
                status = ActionStatus.ActionTimeout;
                break;
            case 2:
                status = ActionStatus.ActionMutex;
                break;
            case 1:
                status = ActionStatus.ActionPass;
                break;
        }
        return status;
    }

    /**
     * Converts handleMessage's arg1: 1 Fail, 2 Live, 3 NotLive. Any other value, such as 0, gives
     * Wait.
     */
    private LiveStatus toLiveStatus(int code){
        LiveStatus status = LiveStatus.Wait;

        switch (code){
            case 1:
                status = LiveStatus.Fail;
                break;
            case 2:
                status = LiveStatus.Live;
                break;
            case 3:
                status = LiveStatus.NotLive;
                break;
        }

        return status;
    }

    /**
     * The library fills all 16 bytes, which are then decoded with the platform default charset.
     */
    private String generateRandomKey(){
        byte[] buf = new byte[16];
        THIDLiveDetectLibrary.INSTANCE.createRandomKey(buf, 16);
        return new String(buf, 0, 16);
    }

    /**
     * Masking with ~0x7f leaves nonzero bits for any char above 127. For example 0xE9 & ~0x7f =
     * 0x80, so the string fails. An empty string counts as ASCII.
     */
    private boolean isAscii(String str){
        boolean isAscii = true;
        for(int i = 0; i < str.length(); ++i){
            if((str.charAt(i) & ~0x7f) != 0){
                isAscii = false;
                break;
            }
        }

        return isAscii;
    }

    /**
     * Copies only the top-level entries of the asset folder, 1 KB at a time. A missing or empty
     * folder throws LiveException, and an existing target file is kept whatever its contents.
     */
    private void copyAssets(Context context, String srcFolder, String tarFolder) throws Exception{
        String[] assets = context.getAssets().list(srcFolder);

        if(assets != null && assets.length > 0) {
            File targetDir = new File(tarFolder);
            // If the folder cannot be made, opening the FileOutputStream fails below, and the
            // catch deletes the target and rethrows.
            if(!targetDir.exists()){
                targetDir.mkdirs();
            }

            for (int i = 0; i < assets.length; ++i) {
                String srcAsset = assets[i];
                String dstAsset = tarFolder + File.separator + srcAsset;
                File target = new File(dstAsset);
                if (target.exists()) {
                    continue;
                }

                try (InputStream input = context.getAssets().open(srcFolder + File.separator + srcAsset);
                     FileOutputStream fos = new FileOutputStream(target)) {
                    byte[] buf = new byte[1024];
                    int readLen = 0;
                    while ((readLen = input.read(buf)) != -1) {
                        fos.write(buf, 0, readLen);
                    }
                    fos.flush();
                } catch (Exception e) {
                    // A partial copy would be skipped as present on every later start.
                    target.delete();
                    throw e;
                }
            }
        }else{
            throw new LiveException("can not find assets file");
        }
    }

    /**
     * Runs on the main looper. Codes 1 to 4 go to update, beginAction, endAction and readyLight.
     * The callback is read once into a local because stopLive may null it in between. Messages
     * queued after stopLive are dropped. Unknown codes are ignored. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == 1){
            FaceQuality face = (FaceQuality) msg.obj;
            LiveStatus status = toLiveStatus(msg.arg1);
            LiveCallback listener = callback;
            if(listener != null){
                listener.update(face, status);
            }
        } else if(msg.what == 2){
            Action action = (Action) msg.obj;
            LiveCallback listener = callback;
            if(listener != null){
                listener.beginAction(action);
            }
        } else if(msg.what == 3){
            Action action = (Action) msg.obj;
            ActionStatus status = toActionStatus(msg.arg1);
            LiveCallback listener = callback;
            if(listener != null){
                listener.endAction(action, status);
            }
        } else if(msg.what == 4){
            LightColor color = (LightColor) msg.obj;
            LiveCallback listener = callback;
            if(listener != null){
                listener.readyLight(color);
            }
        }

        return false;
    }

    /**
     * Each value falls back to its default when config is null or the field is not positive. A
     * null config also leaves openLightLive as it was. Numbers go to the library as decimal
     * strings and flags as "1" or "0".
     */
    public void applyConfig(LiveConfig config){
        int minEyeDist = 60;
        int maxEyeDist = 180;
        int roiLeft = 30;
        int roiTop = 30;
        int roiRight = 30;
        int roiBottom = 30;
        boolean allowWearMask = false;
        boolean allowFaceOcclusion = false;
        boolean allowMouthOpen = true;
        boolean allowManyFace = true;
        boolean allowWearGlasses = true;

        if(config != null){
            if (config.minFaceSize > 0){
                minEyeDist = config.minFaceSize;
            }
            // The max is compared with the config's minFaceSize, not with the effective minimum.
            // For example, min 0 and max 150 give 60 and 150.
            if(config.maxFaceSize > config.minFaceSize){
                maxEyeDist = config.maxFaceSize;
            }
            if(config.leftPadding > 0){
                roiLeft = config.leftPadding;
            }
            if(config.rightPadding > 0){
                roiRight = config.rightPadding;
            }
            if(config.topPadding > 0){
                roiTop = config.topPadding;
            }
            if(config.bottomPadding > 0){
                roiBottom = config.bottomPadding;
            }
            // Each check flag is inverted into an allow flag: checkMaskWear true sends "0" for
            // allow-mask.
            allowWearMask = !config.checkMaskWear;
            allowFaceOcclusion = !config.checkOcclusion;
            allowMouthOpen = !config.checkMouthClose;
            allowManyFace = !config.checkMultiFace;
            allowWearGlasses = !config.checkGlassesWear;
            openLightLive = config.openLightLive;
        }

        THIDLiveDetectLibrary lib = THIDLiveDetectLibrary.INSTANCE;
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_MIN_EYE_DIST, String.valueOf(minEyeDist));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_MAX_EYE_DIST, String.valueOf(maxEyeDist));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ROI_LEFT, String.valueOf(roiLeft));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ROI_TOP, String.valueOf(roiTop));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ROI_RIGHT, String.valueOf(roiRight));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ROI_BOTTOM, String.valueOf(roiBottom));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ALLOW_WEAR_MASK, String.valueOf(allowWearMask ? 1 : 0));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ALLOW_MANY_FACE, String.valueOf(allowManyFace ? 1 : 0));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ALLOW_WEAR_GLASSES, String.valueOf(allowWearGlasses ? 1 : 0));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ALLOW_MOUTH_OPEN, String.valueOf(allowMouthOpen ? 1 : 0));
        lib.setLiveConfig(THIDLiveDetectLibrary.THID_CFG_ALLOW_FACE_OCCLUSION, String.valueOf(allowFaceOcclusion ? 1 : 0));
    }

    public void feedFrame(byte[] raw, int format, int w, int h, int rotate, boolean mirror){
        // Copied to a local because release may clear worker from another thread between the
        // check and the call.
        DetectThread thread = worker;
        // Frames are also dropped inside the worker unless a session is running.
        if(ready && thread != null){
            thread.feedFrame(raw, format, w, h, rotate, mirror);
        }
    }

    public void startLive(ArrayList<ActionConfig> actions, LiveCallback listener) throws LiveException {

        // The scan stops at the first Still, so Idle is rejected only when it comes before it. A
        // list without Still fails. A null or empty list selects single-frame mode and gets a
        // default Still in setActions.
        actionMode = false;
        // An exception here is thrown before callback or worker state changes, so the previous
        // session is left untouched.
        if(actions != null && actions.size() != 0){
            actionMode = true;
            boolean checkStill = false;
            for(int i = 0; i < actions.size(); ++i){
                ActionConfig config = actions.get(i);
                if(config.action == Action.Idle){
                    throw new LiveException("sdk not support action: " + Action.Idle);
                }
                if(config.action == Action.Still){
                    checkStill = true;
                    break;
                }
            }
            if(!checkStill){
                throw new LiveException("you should set action " + Action.Still);
            }
        }

        callback = listener;
        // Clears library state from the previous session before the worker is reconfigured.
        THIDLiveDetectLibrary.INSTANCE.reset();

        // The order matters: actions, then the flash sequence, then running. The worker only
        // starts detecting after the session state is set. The list is passed on as given, and
        // null is handled in setActions.
        if(worker != null){
            worker.setActions(actions);
            worker.initSequence();
            worker.setRunning(true);
        }
    }

    /**
     * The callback is cleared first, so results that are already queued are dropped. The worker
     * keeps looping but ignores frames.
     */
    public void stopLive(){
        callback = null;
        THIDLiveDetectLibrary.INSTANCE.reset();

        if(worker != null){
            worker.setRunning(false);
        }
    }

    /**
     * The worker is joined before uninit, so no detection call can overlap the library shutdown.
     */
    public void release(){
        stopLive();
        stopWorker();
        THIDLiveDetectLibrary.INSTANCE.uninit();
    }

    /**
     * Holds one frame at a time. A newer frame overwrites the buffer until the loop has copied
     * it.
     */
    private class DetectThread extends Thread {
        /**
         * Also serves as the lock shared by feedFrame and the copy in run.
         */
        private final FrameData frameBuffer = new FrameData();
        /**
         * Set by feedFrame and cleared once run has copied the frame, so each frame is processed
         * at most once.
         */
        private volatile boolean frameReady = false;
        private volatile boolean running = false;
        private final ArrayList<ActionConfig> actions =  new ArrayList<>(0);
        /**
         * The phase code passed to liveDetectFrame. It is 0 while preparing for the next action, 6
         * after the last action has passed, and otherwise the ordinal of the action in progress.
         */
        private int actionType;
        /**
         * Ordinal of the action being prepared for. It selects the prepare interval while
         * actionType is 0.
         */
        private int currentAction;
        /**
         * Milliseconds at which the current prepare or action phase began. Timeouts and prepare
         * intervals are measured from it.
         */
        private long actionStartTime;
        /**
         * Starts at -1 and is incremented when a prepare phase ends, so the first action is index
         * 0.
         */
        private int actionIndex;
        /**
         * Colors from initSequence, for example [1,3,2,4,1]. They are stepped through one at a
         * time in light mode.
         */
        private int[] randomDigits;
        private int flashIndex;
        /**
         * 0 means the next color in randomDigits is still to be issued. Otherwise it is the color
         * on screen.
         */
        private int flashColor;
        /**
         * Both are set just before packResult, which reads them into the result JSON.
         */
        private JSONObject faceRectJson;
        private JSONObject facePointJson;

        /**
         * Used when neither action mode nor light mode is on. Status 0 posts Wait, 1 posts Live
         * and 2 posts NotLive; other statuses post nothing. Live and NotLive also reset the
         * library and attach the signed image of the input frame.
         */
        private void detectSingle(byte[] rgb, int w, int h){
            THIDFaceLiveResult result = new THIDFaceLiveResult();
            FaceQuality face = new FaceQuality();
            THIDLiveDetectLibrary lib = THIDLiveDetectLibrary.INSTANCE;

            lib.liveDetectSingle(rgb, w, h, result);
            face.faceType = toFaceType(result.faceInspector.faceType);
            face.faceNum = result.faceInspector.faceNum;
            face.x = result.faceInspector.faceRect.x;
            face.y = result.faceInspector.faceRect.y;
            face.width = result.faceInspector.faceRect.width;
            face.height = result.faceInspector.faceRect.height;

            if(result.liveStatus == 0){
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.Wait.ordinal();
                handler.sendMessage(msg);
            }else if(result.liveStatus == 1){
                lib.reset();
                face.score = result.liveScore;
                Bitmap bitmap = toBitmap(rgb, w, h);
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                facePointJson = facePointToJson(result.faceInspector.facePoint);
                face.faceData = packResult(bitmap);
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.Live.ordinal();
                handler.sendMessage(msg);
            }else if(result.liveStatus == 2){
                lib.reset();
                face.score = result.liveScore;
                Bitmap bitmap = toBitmap(rgb, w, h);
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                facePointJson = facePointToJson(result.faceInspector.facePoint);
                face.faceData = packResult(bitmap);
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.NotLive.ordinal();
                handler.sendMessage(msg);
            }
        }

        /**
         * Passes the current phase to the library and maps the status: 0 Wait, 1 Live, 2 NotLive,
         * 3 and 5 Fail. Any other status posts no update. Every final status resets the library.
         * updateAction then runs for every frame whatever the status.
         */
        private void detectFrame(byte[] rgb, int w, int h) {
            THIDFaceLiveResult result = new THIDFaceLiveResult();
            FaceQuality face = new FaceQuality();
            THIDLiveDetectLibrary lib = THIDLiveDetectLibrary.INSTANCE;

            lib.liveDetectFrame(rgb, w, h, actionType, result);

            face.faceType = toFaceType(result.faceInspector.faceType);
            face.faceNum = result.faceInspector.faceNum;
            face.x = result.faceInspector.faceRect.x;
            face.y = result.faceInspector.faceRect.y;
            face.width = result.faceInspector.faceRect.width;
            face.height = result.faceInspector.faceRect.height;

            // save image data
            if(actionType != 0 && actionType != 6){
                if(actionType == 1 && openLightLive){
                    if(result.liveStatus == 6 && saveFolder != null){
                        Bitmap bitmap = toBitmap(rgb, w, h);
                        byte[] data = compressJpeg(bitmap, 80);
                        String fileName = saveFolder + File.separator +
                                String.format(Locale.getDefault(), "light-%d-%s.jpg", flashColor, timestamp());
                        saveFile(data, fileName);
                    }
                }else{
                    if((result.liveStatus == 6 || result.liveStatus == 4)
                            && saveFolder != null){
                        Bitmap bitmap = toBitmap(rgb, w, h);
                        byte[] data = compressJpeg(bitmap, 80);
                        String fileName = saveFolder + File.separator +
                                String.format(Locale.getDefault(),"action-%d-%s.jpg", actionType, timestamp());
                        saveFile(data, fileName);
                    }
                }
            }

            if(result.liveStatus == 0){
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.Wait.ordinal();
                handler.sendMessage(msg);
            }else if(result.liveStatus == 1){
                lib.reset();
                // For a final result the image is taken from the library's result buffer at its
                // own size, width*height*3 bytes, instead of the input frame.
                rgb = result.data.getByteArray(0L, result.width * result.height * 3);
                Bitmap bitmap = toBitmap(rgb, result.width, result.height);
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                facePointJson = facePointToJson(result.faceInspector.facePoint);
                face.score = result.liveScore;
                face.faceData = packResult(bitmap);
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.Live.ordinal();
                handler.sendMessage(msg);
            }else if(result.liveStatus == 2){
                lib.reset();
                rgb = result.data.getByteArray(0L, result.width * result.height * 3);
                Bitmap bitmap = toBitmap(rgb, result.width, result.height);
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                facePointJson = facePointToJson(result.faceInspector.facePoint);
                face.score = result.liveScore;
                face.faceData = packResult(bitmap);
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.NotLive.ordinal();
                handler.sendMessage(msg);
            }else if(result.liveStatus == 3){
                lib.reset();
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.Fail.ordinal();
                handler.sendMessage(msg);
            }else if(result.liveStatus == 5){
                lib.reset();
                Message msg = handler.obtainMessage();
                msg.obj = face;
                msg.what = 1;
                msg.arg1 = LiveStatus.Fail.ordinal();
                handler.sendMessage(msg);
            }
            updateAction(result.liveStatus, face.faceType);
        }

        /**
         * Advances the action state machine once per frame. The light branch applies only during a
         * Still phase with openLightLive on. Trace with [1,3,2,4,1]: the first frame issues color
         * 1 at index 0. Status 6 clears flashColor, so the next frame issues index 1, and so on.
         * Status 6 at index 4 passes the action. The timeout covers all colors together.
         */
        private void updateAction(int status, FaceType face) {
            long now = System.currentTimeMillis();

            if (actionType == 1 && openLightLive) {
                if (flashColor == 0) {
                    ++flashIndex;
                    if (flashIndex < randomDigits.length) {
                        flashColor = randomDigits[flashIndex];
                        THIDLiveDetectLibrary.INSTANCE.setFlashColor(flashColor);
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = toLightColor(flashColor);
                        handler.sendMessage(msg);
                    }
                } else if ((now - actionStartTime) > getTimeout(actionType)) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = toAction(actionType);
                    msg.arg1 = ActionStatus.ActionTimeout.ordinal();
                    handler.sendMessage(msg);
                } else {
                    if (status == 6) {
                        if (flashIndex < randomDigits.length - 1) {
                            flashColor = 0;
                        }
                        if (flashIndex == randomDigits.length - 1) {
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            msg.obj = toAction(actionType);
                            msg.arg1 = ActionStatus.ActionPass.ordinal();
                            handler.sendMessage(msg);

                            // With more actions left, it returns to a prepare phase for the next
                            // action. After the last one it moves to phase 6.
                            if (actionIndex < actions.size() - 1) {
                                actionType = 0;
                                currentAction = actions.get(actionIndex + 1).action.ordinal();
                                actionStartTime = System.currentTimeMillis();
                            }
                            if (actionIndex == (actions.size() - 1)) {
                                actionType = 6;
                                currentAction = actionType;
                                actionStartTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            } else {
                // The prepare phase ends only once a valid face is seen and the interval has
                // elapsed. After the last action, ++actionIndex reaches the list size and no
                // further action begins.
                if (actionType == 0) {
                    if (face == FaceType.HS_FACE_TYPE_VALID
                            && (now - actionStartTime) > getPrepareInterval(currentAction)) {
                        if (++actionIndex < actions.size()) {
                            actionType = actions.get(actionIndex).action.ordinal();
                            actionStartTime = System.currentTimeMillis();
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            msg.obj = toAction(actionType);
                            msg.arg1 = ActionStatus.ActionWait.ordinal();
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    // The state is left unchanged here, so the timeout check is repeated on later
                    // frames.
                    if ((now - actionStartTime) > getTimeout(actionType)) {
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.obj = toAction(actionType);
                        msg.arg1 = ActionStatus.ActionTimeout.ordinal();
                        handler.sendMessage(msg);
                    } else if (status == 6) {
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.obj = toAction(actionType);
                        msg.arg1 = ActionStatus.ActionPass.ordinal();
                        handler.sendMessage(msg);
                        if (actionIndex < actions.size() - 1) {
                            actionType = 0;
                            currentAction = actions.get(actionIndex + 1).action.ordinal();
                            actionStartTime = System.currentTimeMillis();
                        }
                        if (actionIndex == (actions.size() - 1)) {
                            actionType = 6;
                            currentAction = actionType;
                            actionStartTime = System.currentTimeMillis();
                        }
                    } else if (status == 4) {
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.obj = toAction(actionType);
                        msg.arg1 = ActionStatus.ActionMutex.ordinal();
                        handler.sendMessage(msg);
                    }
                }
            }
        }

        /**
         * Library codes 1 to 16 map to face types. Any other code, including 0, gives
         * HS_FACE_TYPE_NULL.
         */
        private FaceType toFaceType(int code){
            FaceType type = FaceType.HS_FACE_TYPE_NULL;
            switch (code) {
                case 1:
                    type = FaceType.HS_FACE_TYPE_VALID;
                    break;
                case 2:
                    type = FaceType.HS_FACE_TYPE_MULTI;
                    break;
                case 3:
                    type = FaceType.HS_FACE_TYPE_CLOSE;
                    break;
                case 4:
                    type = FaceType.HS_FACE_TYPE_FAR;
                    break;
                case 5:
                    type = FaceType.HS_FACE_TYPE_OUTSIDE;
                    break;
                case 6:
                    type = FaceType.HS_FACE_TYPE_YAW;
                    break;
                case 7:
                    type = FaceType.HS_FACE_TYPE_PITCH;
                    break;
                case 8:
                    type = FaceType.HS_FACE_TYPE_ROLL;
                    break;
                case 9:
                    type = FaceType.HS_FACE_TYPE_BLUR;
                    break;
                case 10:
                    type = FaceType.HS_FACE_TYPE_LIGHT;
                    break;
                case 11:
                    type = FaceType.HS_FACE_TYPE_MASK;
                    break;
                case 12:
                    type = FaceType.HS_FACE_TYPE_OCCLUSION;
                    break;
                case 13:
                    type = FaceType.HS_FACE_TYPE_GLASSES;
                    break;
                case 14:
                    type = FaceType.HS_FACE_TYPE_MOVING;
                    break;
                case 15:
                    type = FaceType.HS_FACE_TYPE_MOUTH_OPEN;
                    break;
                case 16:
                    type = FaceType.HS_FACE_TYPE_EYES_CLOSE;
                    break;
            }
            return type;
        }

        /**
         * Codes 1 to 5 map to Still, Nod, Shake, Blink and OpenMouth. Any other code, such as 0 or
         * 6, gives Idle.
         */
        private Action toAction(int code){
            Action action = Action.Idle;
            if(code == 1){
                action = Action.Still;
            } else if(code == 4){
                action = Action.Blink;
            } else if(code == 5){
                action = Action.OpenMouth;
            } else if(code == 2){
                action = Action.Nod;
            } else if(code == 3){
                action = Action.Shake;
            }
            return action;
        }

        /**
         * Returns the timeout of the first configured action whose ordinal equals code, or 8000 ms
         * when none matches.
         */
        private int getTimeout(int code){
            int out = 8000;
            for(ActionConfig config : actions){
                if(code == config.action.ordinal()){
                    out = config.actionTimeout;
                    break;
                }
            }
            return out;
        }

        /**
         * Same lookup as getTimeout, with a default of 1000 ms.
         */
        private int getPrepareInterval(int code){
            int out = 1000;
            for(ActionConfig config : actions){
                if(code == config.action.ordinal()){
                    out = config.prepareInterval;
                    break;
                }
            }
            return out;
        }

        /**
         * 1 White, 2 Red, 3 Green, 4 Blue. Any other code, including 0, gives None.
         */
        private LightColor toLightColor(int code){
            LightColor color = LightColor.None;

            if(code == 1){
                color = LightColor.White;
            } else if(code == 2){
                color = LightColor.Red;
            } else if(code == 3){
                color = LightColor.Green;
            } else if(code == 4){
                color = LightColor.Blue;
            }

            return color;
        }

        /**
         * The casts drop fractions, so 12.9 becomes 12. On a JSONException the keys set so far are
         * returned.
         */
        private JSONObject faceRectToJson(THIDFaceRect faceRect) {
            JSONObject rect = new JSONObject();
            try {
                rect.put("x", (int)faceRect.x);
                rect.put("y", (int)faceRect.y);
                rect.put("width", (int)faceRect.width);
                rect.put("height", (int)faceRect.height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rect;
        }

        /**
         * The library's left_mouth, right_mouth, top_mouth and bottom_mouth become mouth_left,
         * mouth_right, mouth_top and mouth_bottom keys.
         */
        private JSONObject facePointToJson(THIDFacePoint facePoint) {
            JSONObject point = new JSONObject();
            try {
                point.put("left_eye_x", (int)facePoint.left_eye.x);
                point.put("left_eye_y", (int)facePoint.left_eye.y);
                point.put("right_eye_x", (int)facePoint.right_eye.x);
                point.put("right_eye_y", (int)facePoint.right_eye.y);
                point.put("nose_tip_x", (int)facePoint.nose_tip.x);
                point.put("nose_tip_y", (int)facePoint.nose_tip.y);
                point.put("mouth_left_x", (int)facePoint.left_mouth.x);
                point.put("mouth_left_y", (int)facePoint.left_mouth.y);
                point.put("mouth_right_x", (int)facePoint.right_mouth.x);
                point.put("mouth_right_y", (int)facePoint.right_mouth.y);
                point.put("mouth_top_x", (int)facePoint.top_mouth.x);
                point.put("mouth_top_y", (int)facePoint.top_mouth.y);
                point.put("mouth_bottom_x", (int)facePoint.bottom_mouth.x);
                point.put("mouth_bottom_y", (int)facePoint.bottom_mouth.y);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return point;
        }

        /**
         * Widens RGB to RGBA with alpha 255, the byte order ARGB_8888 expects in
         * copyPixelsFromBuffer. With 2x1 pixels, RGB bytes 0-2 and 3-5 become RGBA bytes 0-3 and
         * 4-7. A zero or negative size returns null.
         */
        private Bitmap toBitmap(byte[] rgb, int w, int h){
            Bitmap bitmap = null;
            if(w > 0 && h > 0) {
                byte[] rgba = new byte[rgb.length * 4];
                for(int i = 0; i < rgb.length / 3; ++i){
                    byte r = rgb[i * 3];
                    byte g = rgb[i * 3 + 1];
                    byte b = rgb[i * 3 + 2];
                    rgba[4 * i] = r;
                    rgba[4 * i + 1] = g;
                    rgba[4 * i + 2] = b;
                    rgba[4 * i + 3] = (byte)255;
                }
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            }

            return bitmap;
        }

        /**
         * Overwrites any existing file. Errors are printed and not passed to the caller.
         */
        private void saveFile(byte[] data, String path){
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(data);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null if compression throws.
         */
        private byte[] compressJpeg(Bitmap bitmap, int quality){
            byte[] data = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                data = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * Millisecond resolution, with a new formatter on each call, so snapshots within the same
         * millisecond share a name.
         */
        private String timestamp(){
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
            return formatDate.format(new Date());
        }

        /**
         * Each character is parsed as one decimal digit: "13421" gives [1,3,4,2,1]. A null or
         * empty string returns null, and a non-digit character throws NumberFormatException.
         */
        private int[] parseDigits(String digits){
            if(!TextUtils.isEmpty(digits)){
                digits.trim();
                digits.replace(" ", "");
                int[] sequence = new int[digits.length()];
                for(int i = 0; i < sequence.length; ++i){
                    sequence[i] = Integer.parseInt(digits.substring(i, i + 1));
                }
                return sequence;
            }
            return null;
        }

        /**
         * Fisher-Yates shuffle with SecureRandom, keeping the first len digits. For example "234"
         * with len 3 may give "342". A null or empty input returns "".
         */
        private String shuffleDigits(String digits, int len){
            StringBuilder sb = new StringBuilder();
            int[] sequence = parseDigits(digits);
            if(sequence == null){
                return sb.toString();
            }

            Random random = new SecureRandom();
            int randomPos;
            int temp;
            for(int i = sequence.length - 1; i >= 0; i--){
                randomPos = random.nextInt(i + 1);
                temp = sequence[randomPos];
                sequence[randomPos] = sequence[i];
                sequence[i] = temp;
            }
            int[] dst = new int[len];
            System.arraycopy(sequence, 0, dst, 0, len);
            for (int j : dst) {
                sb.append(j);
            }

            return  sb.toString();
        }

        /**
         * Relies on faceRectJson and facePointJson having been set just before the call. The image
         * and JSON are signed by ImageSigner and wrapped with licenseKey and randomKey only when a
         * license key is present.
         */
        private byte[] packResult(Bitmap image){
            JSONObject resultMap = new JSONObject();
            try {
                resultMap.put("sdkVer", "Android-3.5.2");
                resultMap.put("faceRect", faceRectJson);
                resultMap.put("facePoint", facePointJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            byte[] data = ImageSigner.signRequest(image, resultMap);
            if(licenseKey != null && licenseKey.length() > 0){
                data = ImageSigner.packEnvelope(data, licenseKey, randomKey);
            }

            return data;
        }

        public void setRunning(boolean run){
            running = run;
        }

        /**
         * A newer frame replaces an unread one, so only the latest frame is kept. The flag is set
         * under the same lock that run uses to copy.
         */
        public void feedFrame(byte[] pic, int format, int w, int h, int rotate, boolean mirror){
            if(running){
                synchronized (frameBuffer) {
                    frameBuffer.fill(pic, format, w, h, rotate, mirror);
                    frameReady = true;
                }
            }
        }

        /**
         * A null or empty list becomes a single Still with an 8000 ms timeout and a 1000 ms
         * prepare interval. The list replaces the one of the previous session.
         */
        public void setActions(List<ActionConfig> actionList){
            actions.clear();
            if(actionList == null || actionList.size() == 0){
                ActionConfig action = new ActionConfig();
                action.action = Action.Still;
                action.actionTimeout = 8000;
                action.prepareInterval = 1000;
                actions.add(action);
            }else{
                actions.addAll(actionList);
            }

            // Puts the worker in the prepare phase for the first action. actionIndex is -1 so the
            // first advance lands on 0, and the clock starts now.
            actionType = 0;
            currentAction = actions.get(0).action.ordinal();
            actionStartTime = System.currentTimeMillis();
            actionIndex = -1;
        }

        /**
         * Builds the flash sequence: white, then a shuffled order of 2, 3 and 4, then white again,
         * for example "13421". flashColor 0 and flashIndex -1 make the first light-mode frame
         * issue index 0.
         */
        public void initSequence(){
            String sequence = "234";
            String flash = shuffleDigits(sequence, 3);
            flash = "1" + flash + "1";
            randomDigits = parseDigits(flash);
            flashColor = 0;
            flashIndex = -1;
        }

        @Override
        public void run() {
            // Polls the flags without waiting when no frame is ready. It exits only when
            // stopWorker clears detecting.
            while(detecting){
                if(running && frameReady){
                    // A copy taken under the buffer's lock: a frame fed during detection neither
                    // changes this one nor is lost, as it stays ready for the next pass.
                    FrameData frame = new FrameData();
                    synchronized (frameBuffer) {
                        frame.fill(frameBuffer.data, frameBuffer.format, frameBuffer.width,
                                frameBuffer.height, frameBuffer.rotation, frameBuffer.mirrored);
                        frameReady = false;
                    }
                    // Three bytes per pixel, the RGB layout both detection paths and toBitmap
                    // expect.
                    byte[] image = new byte[frame.width * frame.height * 3];
                    // NV21 is YUV and needs conversion, other formats are copied as-is
                    if(frame.format == ImageSigner.Format_NV21){
                        ImageTranslator.yuv2rgb(frame.data, image, frame.width, frame.height, frame.rotation, frame.mirrored);
                    }else{
                        System.arraycopy(frame.data, 0, image, 0, image.length);
                    }

                    // A 90 or 270 degree rotation swaps the width and height given to detection.
                    if(frame.rotation == 90 || frame.rotation == 270){
                        // Single-frame detection is used only when neither action mode nor light
                        // mode is on.
                        if(!actionMode && !openLightLive){
                            detectSingle(image, frame.height, frame.width);
                        }else{
                            detectFrame(image, frame.height, frame.width);
                        }
                    } else {
                        if(!actionMode && !openLightLive){
                            detectSingle(image, frame.width, frame.height);
                        }else{
                            detectFrame(image, frame.width, frame.height);
                        }
                    }
                }
            }
        }
    }
}
