/*
 * Integer codes for the single-frame face check, read from THIDFaceInspector.faceType. 0 means no
 * check was run, 1 means a usable face, and 2 to 16 each name one problem with the frame.
 */
package com.dravelin.live.vl.sdk;

/**
 * 人脸类型（单帧检测）
 */
public interface THIDFaceType
{
    /**
     * These are plain int constants, so they compare directly with the int the native library
     * writes; a value not listed here matches none of them.
     */
    int FACE_TYPE_NULL	         =      0;                  ///< 未检测
    int FACE_TYPE_VALID			     =	    1;			        ///< 正常人脸（合法）
    int FACE_TYPE_MULTI		 	     =	    2;	                ///< 多个人脸
    int FACE_TYPE_CLOSE		 	     =	    3;                  ///< 人脸太近
    int FACE_TYPE_FAR			     =	    4;                  ///< 人脸太远
    int FACE_TYPE_OUTSIDE		     =	    5;                  ///< 人脸离屏幕边缘太近
    int FACE_TYPE_YAW			     =	    6;                  ///< 人脸左右摇头角度等于小角度阈值
    int FACE_TYPE_PITCH			     =	    7;			        ///< 人脸抬头低头角度等于小角度阈值
    int FACE_TYPE_ROLL			     =	    8;	                ///< 人脸左右倾斜角度等于小角度阈值
    int FACE_TYPE_BLUR		 	     =	    9;  	            ///< 人脸图像清晰度不足或人脸模糊
    int FACE_TYPE_LIGHT			     =	    10;					///< 人脸图像光照不合法（过亮/过暗/不均匀/高亮/低亮）
    int FACE_TYPE_MASK			     =	    11;			        ///< 人脸戴口罩
    int FACE_TYPE_OCCLUSION		     =	    12;		            ///< 人脸遮挡（未戴口罩）
    int FACE_TYPE_GLASSES		     =	    13;		            ///< 人脸佩戴眼镜
    int FACE_TYPE_MOVING		     =	    14;					///< 人脸移动过快
    int FACE_TYPE_MOUTH_OPEN		 =	    15;					///< 人脸张嘴
    int FACE_TYPE_EYES_CLOSE		 =	    16;					///< 人脸闭眼
};
