/*
 * Plays one spoken prompt at a time for liveness actions and their pass messages, then tells a
 * listener when to move on after a fixed delay. play() takes a one-permit semaphore, posts
 * MSG_PLAY so preparePlayer builds a MediaPlayer on a dedicated HandlerThread, and schedules
 * afterAction on the same handler one to two seconds later. afterAction returns the permit, tears
 * the player down and calls FinishListener for GOOD/VERYGOOD clips or ActionListener for action
 * clips. stop() sets forceFinish and posts MSG_STOP, so the pending afterAction still returns the
 * permit but calls no listener. The state field gates startPlayer and releasePlayer.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private final String tag = AudioPlayer.class.getSimpleName();

    private MediaPlayer player = null;

    /**
     * Maps each ACTION_TYPE constant to its raw audio resource id; filled once in the constructor
     * and read by preparePlayer on the handler thread.
     */
    HashMap<Integer, Integer> resourceIds = new HashMap<>();
    /**
     * Last lifecycle value written for player: a PLAYER_STATE constant or the after-action value
     * 6. startPlayer and releasePlayer test it against the arrays below.
     */
    private int state;


    private ActionListener actionListener = null;

    private FinishListener finishListener = null;

    /**
     * States from which startPlayer calls start(); in any other state the player is left
     * untouched.
     */
    private int[] startableStates = {PLAYER_STATE_PREPARED, PLAYER_STATE_STOP, 3, PLAYER_STATE_START};

    /**
     * States in which releasePlayer stops and frees player. After a release the state is
     * PLAYER_STATE_RELEASE, which is not listed, so a second release skips the teardown calls.
     */
    private int[] stoppableStates = {PLAYER_STATE_CREATE, PLAYER_STATE_PREPARED, PLAYER_STATE_START, 3, PLAYER_STATE_STOP, 6, PLAYER_STATE_ERROR};

    /**
     * Clips whose end fires ActionListener in afterAction; GOOD and VERYGOOD in either language
     * are absent because they fire FinishListener instead.
     */
    private int[] actionStates = {ACTION_TYPE_KEEPSTILL, ACTION_TYPE_NODHEAD, ACTION_TYPE_SHAKEHEAD, ACTION_TYPE_BLINKEYE,
            ACTION_TYPE_OPENMOUTH, ACTION_TYPE_EN_KEEPSTILL, ACTION_TYPE_EN_NODHEAD, ACTION_TYPE_EN_SHAKEHEAD,
            ACTION_TYPE_EN_BLINKEYE, ACTION_TYPE_EN_OPENMOUTH};

    private AudioHandler handler;

    /**
     * One permit: play() takes it and the delayed afterAction returns it, so a second play()
     * blocks its caller until the previous clip's delay has run out.
     */
    private Semaphore lock;

    /**
     * Set by scheduleAction on the caller's thread and by preparePlayer on the handler thread;
     * afterAction reads it to choose the listener and resets it to -1 after a finish clip.
     */
    private int currentAction = -1;

    private Context context;

    private HandlerThread thread;

    /**
     * Applied only when preparePlayer builds the next MediaPlayer, so setVolume does not change a
     * clip that is already playing.
     */
    private float volume = 1.0f;

    /**
     * Written by play() and stop() on caller threads and read by afterAction on the handler
     * thread.
     */
    private volatile boolean forceFinish = false;

    /**
     * Leaves context, handler and lock unset, so play() and stop() depend on the Context
     * constructor having run.
     */
    protected AudioPlayer() {

    }

    //执行播报动作的类型，一般每个活体动作一种类型，再加上动作通过后的两种结束播报
    public static final int ACTION_TYPE_KEEPSTILL = 1;
    public static final int ACTION_TYPE_NODHEAD = 2;
    public static final int ACTION_TYPE_SHAKEHEAD = 3;
    public static final int ACTION_TYPE_BLINKEYE = 4;
    public static final int ACTION_TYPE_OPENMOUTH = 5;
    public static final int ACTION_TYPE_GOOD = 6;
    public static final int ACTION_TYPE_VERYGOOD = 7;

    public static final int ACTION_TYPE_EN_KEEPSTILL = 8;
    public static final int ACTION_TYPE_EN_NODHEAD = 9;
    public static final int ACTION_TYPE_EN_SHAKEHEAD = 10;
    public static final int ACTION_TYPE_EN_BLINKEYE = 11;
    public static final int ACTION_TYPE_EN_OPENMOUTH = 12;
    public static final int ACTION_TYPE_EN_GOOD = 13;
    public static final int ACTION_TYPE_EN_VERYGOOD = 14;

    //播放器的状态，有创建、准备、错误、开始播放、停止、释放
    public static final int PLAYER_STATE_CREATE = -1;
    public static final int PLAYER_STATE_PREPARED = 0;
    public static final int PLAYER_STATE_ERROR = 4;
    public static final int PLAYER_STATE_START = 1;
    public static final int PLAYER_STATE_STOP = 2;
    public static final int PLAYER_STATE_RELEASE = 5;

    //用于播放器线程的消息处理，准备播放以及停止播放
    public static final int MSG_PLAY = 100;
    public static final int MSG_STOP = 101;

    /**
     * 初始化播放器
     *
     * @param context 播放器上下文对象
     */
    public AudioPlayer(Context context) {
        this.context = context;
        loadResources(context);
        // All MediaPlayer creation and teardown runs on this thread's looper, never on the
        // caller's thread.
        thread = new HandlerThread("dravelin-mediaplayer");
        thread.start();
        if (null != handler) {
            handler.removeCallbacksAndMessages(this);
            handler = null;
        }
        handler = new AudioHandler(thread.getLooper(), this);
        lock = new Semaphore(1);
    }

    //加载播报音频的资源文件
    private void loadResources(Context context) {
        // Chinese prompts use keys 1–7 and English prompts keys 8–14, each looked up by raw
        // resource name.
        resourceIds.put(ACTION_TYPE_KEEPSTILL, ResourceLookup.getResourceId(context, "raw", "audio_keepstill"));
        resourceIds.put(ACTION_TYPE_NODHEAD, ResourceLookup.getResourceId(context, "raw", "audio_nodhead"));
        resourceIds.put(ACTION_TYPE_SHAKEHEAD, ResourceLookup.getResourceId(context, "raw", "audio_shakehead"));
        resourceIds.put(ACTION_TYPE_BLINKEYE, ResourceLookup.getResourceId(context, "raw", "audio_blinkeye"));
        resourceIds.put(ACTION_TYPE_OPENMOUTH, ResourceLookup.getResourceId(context, "raw", "audio_openmouth"));
        resourceIds.put(ACTION_TYPE_GOOD, ResourceLookup.getResourceId(context, "raw", "audio_good"));
        resourceIds.put(ACTION_TYPE_VERYGOOD, ResourceLookup.getResourceId(context, "raw", "audio_verygood"));

        resourceIds.put(ACTION_TYPE_EN_KEEPSTILL, ResourceLookup.getResourceId(context, "raw", "audio_keepstill_en"));
        resourceIds.put(ACTION_TYPE_EN_NODHEAD, ResourceLookup.getResourceId(context, "raw", "audio_nodhead_en"));
        resourceIds.put(ACTION_TYPE_EN_SHAKEHEAD, ResourceLookup.getResourceId(context, "raw", "audio_shakehead_en"));
        resourceIds.put(ACTION_TYPE_EN_BLINKEYE, ResourceLookup.getResourceId(context, "raw", "audio_blinkeye_en"));
        resourceIds.put(ACTION_TYPE_EN_OPENMOUTH, ResourceLookup.getResourceId(context, "raw", "audio_openmouth_en"));
        resourceIds.put(ACTION_TYPE_EN_GOOD, ResourceLookup.getResourceId(context, "raw", "audio_good_en"));
        resourceIds.put(ACTION_TYPE_EN_VERYGOOD, ResourceLookup.getResourceId(context, "raw", "audio_verygood_en"));
    }

    //启动
    private void startPlayer() {
        // The state check keeps start() off a player that was never prepared or has been released.
        // The state becomes START even if start() throws, because the exception is only printed.
        if (ValueUtils.contains(startableStates, state)) {
            try {
                player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            state = PLAYER_STATE_START;
        }
    }

    // 准备播放音频
    private synchronized void preparePlayer(int action) {
        // Runs on the handler thread for MSG_PLAY and shares the object monitor with play() and
        // stop().
        currentAction = action;
        if (player != null) {
            try {
                // The previous player is reset and released first, so only one MediaPlayer exists
                // at a time.
                player.reset();
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // An action missing from resourceIds makes the Integer unboxing throw; the catch only
            // logs it, so no new player is created and state is not set to CREATE.
            player = MediaPlayer.create(context, resourceIds.get(action));
            player.setVolume(volume, volume);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            state = PLAYER_STATE_CREATE;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "start:" + e.toString());
        }
    }

    //停止播放
    private void handleStop() {
        // Runs on the handler thread, after any MSG_PLAY that was posted before it.
        releasePlayer();
    }

    // 开始下个活体动作前，延迟2秒执行；或者，开始结束音频播放前，延迟1.5秒执行
    private void scheduleAction(int action) {
        currentAction = action;
        // Delay is 2000 ms unless the action is ACTION_TYPE_VERYGOOD (1500) or ACTION_TYPE_GOOD
        // (1000). EN_GOOD (13) and EN_VERYGOOD (14) match neither test and wait 2000 ms.
        long delay = 2000;
        if (action == ACTION_TYPE_VERYGOOD) {
            delay = 1500;
        }
        if (action == ACTION_TYPE_GOOD) {
            delay = 1000;
        }
        // MSG_PLAY was sent without delay just before this, so afterAction always runs on the
        // player thread after this clip's preparePlayer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                afterAction();
            }
        }, delay);
    }

    // 活体动作后的执行函数
    private void afterAction() {
        // Read before the lock is released, as the next play() clears it.
        boolean stopped = forceFinish;
        // Returning the permit lets a blocked play() continue; its MSG_PLAY then queues on the
        // handler thread behind this runnable.
        lock.release();
        releasePlayer();
        // 动作播报结束后的状态
        state = 6;
        // A finish clip in either language ends the sequence by clearing currentAction and firing
        // FinishListener. Any other listed action fires ActionListener. A stop() since the last
        // play() suppresses both.
        if ((ACTION_TYPE_GOOD == currentAction || ACTION_TYPE_VERYGOOD == currentAction
                || ACTION_TYPE_EN_GOOD == currentAction || ACTION_TYPE_EN_VERYGOOD == currentAction) && !stopped) {
            currentAction = -1;
            if (null != finishListener) {
                finishListener.onFinish();
            }
        } else {
            if (!stopped && ValueUtils.contains(actionStates, currentAction) && null != actionListener) {
                actionListener.onAction();
            }
        }
    }

    /**
     * Each teardown call has its own try, so a failing stop() or reset() still lets release() run.
     * state becomes RELEASE even when nothing was released.
     */
    private void releasePlayer() {
        if (null != player && ValueUtils.contains(stoppableStates, state)) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                player.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
        state = PLAYER_STATE_RELEASE;
    }

    private void acquireLock() {
        try {
            // Blocks the calling thread, while it holds play()'s monitor, until the previous
            // clip's afterAction has returned the permit.
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(tag, "acquire:" + e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Setting PREPARED first is what lets startPlayer's state check pass.
        state = PLAYER_STATE_PREPARED;
        startPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true reports the error as handled, so MediaPlayer does not also call
        // onCompletion. ERROR is in stoppableStates, so releasePlayer still frees the player.
        state = PLAYER_STATE_ERROR;
        return true;
    }

    /**
     * The end of a clip is not tracked here; afterAction's fixed delay decides when the next step
     * happens.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * 播放活体动作音频
     *
     * @param action 活体动作：{@link #ACTION_TYPE_KEEPSTILL}、{@link #ACTION_TYPE_NODHEAD}、{@link #ACTION_TYPE_SHAKEHEAD}、
     *               {@link #ACTION_TYPE_BLINKEYE}、{@link #ACTION_TYPE_OPENMOUTH}、{@link #ACTION_TYPE_GOOD}、{@link #ACTION_TYPE_VERYGOOD}
     *               {@link #ACTION_TYPE_EN_KEEPSTILL}、{@link #ACTION_TYPE_EN_NODHEAD}、{@link #ACTION_TYPE_EN_SHAKEHEAD}、
     *               {@link #ACTION_TYPE_EN_BLINKEYE}、{@link #ACTION_TYPE_EN_OPENMOUTH}、{@link #ACTION_TYPE_EN_GOOD}、{@link #ACTION_TYPE_EN_VERYGOOD}
     */
    public synchronized void play(int action) {
        // Blocks until any earlier clip's delay has elapsed, then clears forceFinish so this
        // clip's listener can fire.
        acquireLock();
        forceFinish = false;
        handler.obtainMessage(MSG_PLAY, action).sendToTarget();   // 先执行活体动作前播放2秒的音频，再回调
        scheduleAction(action);
    }

    /**
     * 设置播放音量
     *
     * @param volume 音量值：0-1f
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * 停止播放
     */
    public synchronized void stop() {
        // A clip still waiting for its afterAction calls no listener.
        forceFinish = true;
        // MSG_STOP frees the current player on the handler thread. The pending afterAction
        // runnable is not removed, so the permit is still returned at its scheduled time.
        handler.obtainMessage(MSG_STOP).sendToTarget();
    }

    //活体动作的监听器
    public interface ActionListener {
        /**
         * Called on the handler thread after an action clip's delay, unless stop() was called in
         * between.
         */
        void onAction();
    }

    //结束动作的监听器
    public interface FinishListener {
        /**
         * Called on the handler thread after a GOOD or VERYGOOD clip in either language, unless
         * stop() was called in between.
         */
        void onFinish();
    }

    //音频播放动作的分发处理
    private class AudioHandler extends WeakHandler<AudioPlayer> {

        public AudioHandler(Looper looper, AudioPlayer target) {
            super(looper, target);
        }

        @Override
        protected void onMessage(AudioPlayer target, Message msg) {
            // Messages run one at a time on the player thread. MSG_PLAY carries the action as a
            // boxed Integer in obj, and other what values are ignored.
            synchronized (this) {
                switch (msg.what) {
                    case MSG_PLAY:
                        target.preparePlayer(((Integer) msg.obj).intValue());
                        break;
                    case MSG_STOP:
                        target.handleStop();
                        break;
                }
            }
        }
    }
}
