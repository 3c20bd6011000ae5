package com.dravelin.live.vl.sdk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * 人脸活体检测SDK库
 */
public interface THIDLiveDetectLibrary extends Library {
    // 库名字
    public String JNA_LIBRARY_NAME = "THIDLiveDetect";

    // 实例化JNA库
    public THIDLiveDetectLibrary INSTANCE = Native.load(
            JNA_LIBRARY_NAME, THIDLiveDetectLibrary.class);

    // 配置参数：最小两眼间距
    public static String THID_CFG_MIN_EYE_DIST = "min_eye_dist";
    // 配置参数：最大两眼间距
    public static String THID_CFG_MAX_EYE_DIST = "max_eye_dist";
    // 配置参数：人脸检测框左边边界
    public static String THID_CFG_ROI_LEFT = "roi_left";
    // 配置参数：人脸检测框上边边界
    public static String THID_CFG_ROI_TOP = "roi_top";
    // 配置参数：人脸检测框右边边界
    public static String THID_CFG_ROI_RIGHT = "roi_right";
    // 配置参数：人脸检测框下边边界
    public static String THID_CFG_ROI_BOTTOM = "roi_bottom";
    // 配置参数：允许多人脸存在标识
    public static String THID_CFG_ALLOW_MANY_FACE = "allow_many_face";
    // 配置参数：允许人脸遮挡标识
    public static String THID_CFG_ALLOW_FACE_OCCLUSION = "allow_face_occlusion";
    // 配置参数：允许佩戴眼镜标识
    public static String THID_CFG_ALLOW_WEAR_GLASSES = "allow_wear_glasses";
    // 配置参数：允许佩戴口罩标识
    public static String THID_CFG_ALLOW_WEAR_MASK = "allow_wear_mask";
    // 配置参数：允许张嘴标识
    public static String THID_CFG_ALLOW_MOUTH_OPEN = "allow_mouth_open";
    // 配置参数：快速检测标识(true:快速检测(图像质量低),false:正常检测(图像质量高))
    public static String THID_CFG_QUICKLY_CHECK = "live_check_quickly";
    // 配置参数：SDK调试日志开启关闭(false为默认关闭，填写日志目录文件夹路径，则开启并生成日志文件)
    public static String THID_CFG_DEBUG_LOG_PATH = "debug_log_path";
    // 算法更新时间(只读)
    public static String THID_CFG_RELEASE_DATE = "release_date";
    // 算法版本(只读)
    public static String THID_CFG_TARGET_PLATFORM = "target_platform";

    /**
     * 加载活体检测有关的模型和参数
     * @param sLicPath        算法引擎授权文件绝对路径
     * @param sLicModulePath  算法模型存放的绝对路径
     * @param sLogPath        SDK调试日志文件夹（开启并生成日志），默认关闭带参数空值
     * @return 初始化结果(0成功,-1初始化失败,-2配置读取失败)
     */
    int init(String sLicPath, String sLicModulePath, String sLogPath);

    /**
     * 设置sdk配置参数（本地调用修改参数）
     * @param key             配置key
     * @param value           配置value
     */
    void setLiveConfig(String key, String value);

    /**
     * 校验授权文件是否过期
     * @param filePath          授权文件绝对路径
     * @param expireDaysRef     剩余可用天数
     * @return 是否过期(0:未过期，-1:已过期，-2:未生效)
     */
    int checkLicExpire(String filePath, IntByReference expireDaysRef);

    /**
     * 活体检测（视频帧图像检测、端上实时检测）
     * @param imageData    检测图像数据(因算法操作，该图像缓存不可用于其他功能如显示等)，当使用int[] YUV_NV21或YUV_NV12时，需确保数据正确
     * 				  例: byte[] nv21_buffer = new byte[(width / 4) * 6 * height];
     * 					 int[]字节占4个byte，按int[]计算缓存数据长度记得/4
     * @param w            图像宽度
     * @param h            图像高度
     * @param reqType      目标类型YUV_NV21等
     * @param liveResult   活体检测结果（含人脸检测结果）
     * @return int 返回0为正确状态，其他错误信息（如找不到授权问题，库错误等）
     */
    int liveDetectFrame(byte[] imageData, int w, int h, int reqType, THIDFaceLiveResult liveResult);

    /**
     * 活体检测（通过界面黄色框选部分进行计算）
     * @param imageData    检测图像数据，当使用int[] YUV等YUV类型时，需确保数据正确
     * @param w            图像宽度
     * @param h            图像高度
     * @param liveResult   活体检测结果（含人脸检测结果）
     * @return int 返回0为正确状态，其他为错误信息（如找不到授权问题）
     */
    int liveDetectSingle(byte[] imageData, int w, int h, THIDFaceLiveResult liveResult);

    /**
     * 设置人脸活体检测多颜色切换
     * @param index   颜色 0-6
     * @return 0为正确，其他为错误信息（如找不到授权问题，库错误等）
     */
    int setFlashColor(int index);

    /**
     * 重置人脸活体检测程序
     * @return 0为正确，其他为错误信息（如找不到授权问题，库错误等）
     */
    int reset();

    /**
     * 反初始化（释放算法相关内存）
     * @return 反初始化结果(0:成功,-1:反初始化失败,-2:释放失败)
     */
    int uninit();

    /**
     * 创建随机串
     * @param buffer   随机串缓存
     * @param size     长度
     * @return int 写入的长度
     */
    int createRandomKey(byte[] buffer, int size);

    /**
     * 取出Base64编码的密钥
     * @param buffer   密钥缓存
     * @param type     密钥类型(1:AES IV,2:AES 密钥)
     * @return int 写入的长度
     */
    int dequeueKeyType(Pointer buffer, int type);

    /**
     * 根据key生成签名（摘要算法）
     */
    int digistSign(String key, int type, Pointer retBuffer);

    /**
     * 协处理(内存->内存)I420 -> RGB 24
     * @param yuv     YUV图像
     * @param rgb     RGB模式图像(24位)
     * @param width   图像宽度
     * @param height  图像高度
     */
    int yuv420sp2rgb(byte[] yuv, byte[] rgb, int width, int height);

    /**
     * 协处理(内存->内存) YUV420sp旋转
     * @param src      YUV图像(yuv420sp/nv21)
     * @param w        图像宽度
     * @param h        图像高度
     * @param angle    旋转角度(0-360)
     */
    int yuv420spRotate(byte[] src, int w, int h, int angle, int type);

    /**
     * 协处理(内存->内存) YUV420sp镜像
     */
    int yuv420spFlip(byte[] src, int w, int h);

    /**
     * 协处理(内存->内存) YUV数据转换为RGB数据
     * @param src      YUV图像
     * @param dst      RGB模式图像
     * @param w        图像宽度
     * @param h        图像高度
     * @param mode     转换模式(0:yuv420p->rgb;1:yuv420sp(nv12)->rgb;2:yuv420sp(nv21)->rgb)
     * @param isRgb565 转换后是否为RGB565
     */
    int yuv2rgb(byte[] src, byte[] dst, int w, int h, int mode, boolean isRgb565);

    /**
     * 协处理(内存->内存) YUV数据转换为ARGB数据
     * @param src      YUV图像(yuv420sp/nv21)
     * @param dst      ARGB模式图像
     * @param w        图像宽度
     * @param h        图像高度
     */
    int yuv2argb(byte[] src, int[] dst, int w, int h);
};
