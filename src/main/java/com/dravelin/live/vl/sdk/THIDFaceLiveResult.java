/*
 * JNA mapping of the native live-detection result, which liveDetectFrame and liveDetectSingle fill
 * in. It holds a score and a status, a nested THIDFaceInspector with the per-frame face data, and
 * the image width, height and native data pointer.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 人脸活体检测信息实体（SDK内部使用）
 */
public class THIDFaceLiveResult extends Structure
{
    public static class ByValue extends THIDFaceLiveResult implements Structure.ByValue {}
    public static class ByReference extends THIDFaceLiveResult implements Structure.ByReference {}

    protected List<String> getFieldOrder() {
        // This order must match the native struct layout.
        return Arrays.asList("liveScore","liveStatus","faceInspector","width","height","data");
    }

    public float liveScore;                   ///< 活体分数
    public int liveStatus;                    ///< 活体状态 THIDFaceLiveStatus
    public THIDFaceInspector faceInspector;   ///< 单帧人脸检测参数
    public int width;                         ///< 图像宽度
    public int height;                        ///< 图像高度
    public Pointer data;
}
