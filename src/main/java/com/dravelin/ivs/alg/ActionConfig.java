/*
 * Holds one action with its timeout and prepare interval. The no-argument constructor keeps the
 * 8000 and 1000 defaults and a null action.
 */
package com.dravelin.ivs.alg;

public class ActionConfig {
    public Action action;
    public int actionTimeout = 8000;
    public int prepareInterval = 1000;

    public ActionConfig(){

    }
    public ActionConfig(Action action, int actionTimeout, int prepareInterval) {
        this.action = action;
        this.actionTimeout = actionTimeout;
        this.prepareInterval = prepareInterval;
    }
}
