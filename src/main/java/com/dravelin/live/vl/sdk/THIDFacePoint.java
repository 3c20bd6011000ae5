/*
 * JNA mapping of seven facial landmarks, each a THIDPoint, placed in native memory in the order
 * that getFieldOrder lists; THIDFaceInspector embeds it by value.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 人脸关键点（该关键点坐标基于输入图像，即在原图和检测框中有各自的坐标）
 */
public class THIDFacePoint extends Structure {
    public static class ByValue extends THIDFacePoint implements Structure.ByValue {}
    public static class ByReference extends THIDFacePoint implements Structure.ByReference {}

    public THIDFacePoint() {
        super();
    }

    /**
     * Stores the given references; JNA copies these nested structures into native memory when the
     * enclosing structure is written.
     */
    public THIDFacePoint (THIDPoint left_eye, THIDPoint right_eye, THIDPoint nose_tip,
                          THIDPoint left_mouth, THIDPoint right_mouth, THIDPoint top_mouth,
                          THIDPoint bottom_mouth) {
        super();
        this.left_eye = left_eye;
        this.right_eye = right_eye;
        this.nose_tip = nose_tip;
        this.left_mouth = left_mouth;
        this.right_mouth = right_mouth;
        this.top_mouth = top_mouth;
        this.bottom_mouth = bottom_mouth;
    }

    protected List<String> getFieldOrder() {
        // JNA lays out fields by this list, not by declaration order, so renaming a field means
        // changing its string here as well.
        return Arrays.asList("left_eye", "right_eye", "nose_tip", "left_mouth","right_mouth",
                "top_mouth", "bottom_mouth");
    }

    public THIDPoint left_eye;      ///< 左眼
    public THIDPoint right_eye;     ///< 右眼
    public THIDPoint nose_tip;      ///< 鼻尖
    public THIDPoint left_mouth;    ///< 嘴最左端
    public THIDPoint right_mouth;   ///< 嘴最右端
    public THIDPoint top_mouth;     ///< 上唇
    public THIDPoint bottom_mouth;  ///< 下唇
};
