/*
 * Plain holder for one face-quality result: score, centre box, problem type, faceData and faceNum.
 */
package com.dravelin.ivs.alg;

public class FaceQuality {

    public float score;//人脸质量分数

    public float x;//人脸中心横坐标

    public float y;//人脸中心纵坐标

    public float width;//人脸宽度

    public float height;//人脸高度

    public FaceType faceType;//人脸质量问题

    public byte[] faceData;

    public int faceNum;
}
