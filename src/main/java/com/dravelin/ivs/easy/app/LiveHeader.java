/*
 * Integer result codes for liveness detection; 0 means no error and codes 1 to 8 each name a
 * distinct failure, so callers compare a returned code against these constants.
 */
package com.dravelin.ivs.easy.app;

/**
 * 活体检测的错误码
 */
public class LiveHeader {
    public static final int IV_ERROR_NONE = 0;
    public static final int IV_ERROR_NOTLIVE = 1;


    public static final int IV_ERROR_INIT = 2;
    public static final int IV_ERROR_CAMERA = 3;
    public static final int IV_ERROR_TIMEOUT = 4;
    public static final int IV_ERROR_FACE = 5;
    public static final int IV_ERROR_ACTION = 6;
    public static final int IV_ERROR_PARAM = 7;
    public static final int IV_ERROR_BREAK = 8;

}
