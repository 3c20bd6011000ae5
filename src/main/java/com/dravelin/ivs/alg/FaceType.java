/*
 * Quality problem categories reported for a detected face, from null or valid through count, size,
 * position, pose angle, blur, light, cover-up, motion and expression issues.
 */
package com.dravelin.ivs.alg;

public enum FaceType {
    HS_FACE_TYPE_NULL,//null
    HS_FACE_TYPE_VALID,//无问题
    HS_FACE_TYPE_MULTI,//多人脸
    HS_FACE_TYPE_CLOSE,//人脸过大
    HS_FACE_TYPE_FAR,//人脸过小
    HS_FACE_TYPE_OUTSIDE,//人脸超过范围
    HS_FACE_TYPE_YAW,//人脸偏航角超限
    HS_FACE_TYPE_PITCH,//人脸俯仰超限
    HS_FACE_TYPE_ROLL,//人脸翻滚角超限
    HS_FACE_TYPE_BLUR,//图像模糊
    HS_FACE_TYPE_LIGHT,//光照过亮
    HS_FACE_TYPE_MASK,//戴口罩
    HS_FACE_TYPE_OCCLUSION,//遮挡
    HS_FACE_TYPE_GLASSES,//戴眼镜
    HS_FACE_TYPE_MOVING,//人脸抖动过大
    HS_FACE_TYPE_MOUTH_OPEN,//嘴巴张开
    HS_FACE_TYPE_EYES_CLOSE//眼睛闭上
}
