/*
 * JNA structure holding a face rectangle as four floats, in the order x, y, width, height. The
 * ByValue and ByReference subclasses choose whether native calls take it by value or through a
 * pointer.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 人脸矩形（基于输入图像的坐标）
 */
public class THIDFaceRect extends Structure {
    public static class ByValue extends THIDFaceRect implements Structure.ByValue {}
    public static class ByReference extends THIDFaceRect implements Structure.ByReference {}

    public THIDFaceRect() {
        super();
    }

    /**
     * JNA lays out memory in this order, so the list must match the native struct and the Java
     * field names exactly.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList("x", "y", "width", "height");
    }

    public float x;       ///< 左上角横坐标
    public float y;       ///< 左上角纵坐标
    public float width;   ///< 宽度
    public float height;  ///< 高度
};
