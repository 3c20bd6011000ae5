/*
 * Kinds of liveness action that can be requested, with Idle listed first.
 */
package com.dravelin.ivs.alg;

public enum  Action {
    Idle,
    Still,
    Nod,
    Shake,
    Blink,
    OpenMouth,
}
