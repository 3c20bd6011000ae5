/*
 * Serializable switches and limits for liveness checks: which face problems to test for, the
 * accepted face width range (60 to 180 by default), and the padding from each frame edge (30 each
 * by default).
 */
package com.dravelin.ivs.alg;

import java.io.Serializable;

public class LiveConfig implements Serializable {

    public boolean openLightLive;//是否开启闪光活体
    public boolean checkMaskWear;//是否开启带口罩识别
    public boolean checkOcclusion;//是否开启人脸遮挡识别
    public boolean checkMouthClose;//检测时是否检查口型正确
    public boolean checkMultiFace;//是否检测多人脸

    public int minFaceSize = 60;//最小检测人脸宽度
    public int maxFaceSize = 180;//最大检测人脸宽度

    public int leftPadding = 30;//左边距
    public int rightPadding = 30;//右边距
    public int topPadding = 30;//上边距
    public int bottomPadding = 30;//下边距
    public boolean checkGlassesWear;//是否检测佩戴眼镜



}
