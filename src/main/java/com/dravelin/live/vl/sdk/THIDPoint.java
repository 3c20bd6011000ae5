/*
 * JNA structure holding one point as two floats, x then y, for exchange with native code.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 坐标点
 */
public class THIDPoint extends Structure {
    public static class ByValue extends THIDPoint implements Structure.ByValue {}
    public static class ByReference extends THIDPoint implements Structure.ByReference {}

    public THIDPoint() {
        super();
    }

    /**
     * JNA uses this order for the memory layout, and each name must match a field below.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList("x", "y");
    }

    public float x;  ///< 横坐标
    public float y;  ///< 纵坐标
};
