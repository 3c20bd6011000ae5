/*
 * JNA mapping of the head pose as three float angles, yaw, pitch and roll, embedded inside
 * THIDFaceInspector.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 人脸姿态（人脸偏离正向度数）
 */
public class THIDFacePose extends Structure {
    public static class ByValue extends THIDFacePose implements Structure.ByValue {}
    public static class ByReference extends THIDFacePose implements Structure.ByReference {}

    public THIDFacePose() {
        super();
    }

    // 参数未被使用，各字段保持原值
    public THIDFacePose (THIDPoint left_eye, THIDPoint right_eye, THIDPoint nose_tip,
                          THIDPoint left_mouth, THIDPoint right_mouth) {
        super();
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    protected List<String> getFieldOrder() {
        // This is the native layout order; the three 4-byte floats sit back to back, 12 bytes in
        // all.
        return Arrays.asList("yaw", "pitch", "roll");
    }


    public float yaw;    ///< 表情面部左/右转角度大小，左为正
    public float pitch;  ///< 表情面部上/下俯角度大小，上为负
    public float roll;   ///< 表情面部左/右倾角度大小，左为正角
};
