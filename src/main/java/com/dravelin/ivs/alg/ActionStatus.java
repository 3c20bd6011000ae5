/*
 * Result states for one requested action, from waiting to passed, mutex or timed out.
 */
package com.dravelin.ivs.alg;

public enum  ActionStatus {
    ActionWait,
    ActionPass,
    ActionMutex,
    ActionTimeout,
}
