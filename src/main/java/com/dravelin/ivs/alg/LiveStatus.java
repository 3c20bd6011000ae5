/*
 * States of one liveness check, starting at Wait until a verdict is reached.
 */
package com.dravelin.ivs.alg;

public enum LiveStatus {
    Wait,//等待活体检测
    Fail,//活体检测失败
    Live,//活体
    NotLive//非活体
}
