package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 人脸检查信息实体（SDK内部使用）
 */
public class THIDFaceInspector extends Structure
{
    /**
     * ByValue copies the struct into a native call; ByReference passes its address. Both keep this
     * class's layout.
     */
    public static class ByValue extends THIDFaceInspector implements Structure.ByValue {}
    public static class ByReference extends THIDFaceInspector implements Structure.ByReference {}

    public THIDFaceInspector() {
        super();
    }

    /**
     * Constructor.
     *
     * @param faceNum           图像中的人脸数
     * @param mouthState        口型状态
     * @param eyeState          眼睛状态
     * @param faceType          人脸类型
     * @param faceRect          人脸矩形
     * @param facePoint         人脸关键点
     * @param facePose          人脸姿态
     */
    public THIDFaceInspector (int faceNum, int mouthState, int eyeState, int faceType,
        THIDFaceRect faceRect, THIDFacePoint facePoint, THIDFacePose facePose) {
        super();
        this.faceNum = faceNum;
        this.mouthState = mouthState;
        this.eyeState = eyeState;
        this.faceType = faceType;
        this.faceRect = faceRect;
        this.facePoint = facePoint;
        this.facePose = facePose;
    }

    /**
     * JNA lays out memory in this order, so it must match the native struct. Renaming or
     * reordering fields without updating this list breaks reads.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList("faceNum","mouthState","eyeState","faceType","faceRect","facePoint","facePose");
    }

    public int faceNum;      ///< 图像中的人脸数
    public int mouthState;   ///< 口型状态
    public int eyeState;     ///< 眼睛状态
    /**
     * Holds one of the THIDFaceType constants, where 0 means no check was done.
     */
    public int faceType;     ///< 人脸类型 THIDFaceType
    /**
     * Structure-typed fields are embedded inline by JNA, not stored as pointers, so each adds its
     * full size to this struct.
     */
    public THIDFaceRect faceRect;       ///< 人脸矩形
    public THIDFacePoint facePoint;     ///< 人脸关键点
    public THIDFacePose facePose;       ///< 人脸姿态
};
