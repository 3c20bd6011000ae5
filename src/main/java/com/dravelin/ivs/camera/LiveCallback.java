/*
 * Events reported by the liveness detector: face quality and status, the start and end of each
 * action, and light color readiness. LiveCamera forwards them.
 */
package com.dravelin.ivs.camera;

import com.dravelin.ivs.alg.Action;
import com.dravelin.ivs.alg.ActionStatus;
import com.dravelin.ivs.alg.FaceQuality;
import com.dravelin.ivs.alg.LightColor;
import com.dravelin.ivs.alg.LiveStatus;

public interface LiveCallback {

    void update(FaceQuality quality, LiveStatus result);

    void beginAction(Action action);

    void endAction(Action action, ActionStatus status);

    void readyLight(LightColor color);

}
