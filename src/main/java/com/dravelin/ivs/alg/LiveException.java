/*
 * Exception carrying an integer code. The code-only constructor builds its message from the code,
 * and the message-only constructor sets the code to 0.
 */
package com.dravelin.ivs.alg;

public class LiveException extends Exception {
    private final int code;

    public LiveException(String msg) {
        super(msg);
        code = 0;
    }

    public LiveException(int code) {
        super(getMessage(code));
        this.code = code;
    }

    public LiveException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    private static String getMessage(int code) {
        // Codes 1 to 6 map to fixed names with the code appended, e.g. 2 gives
        // "THID_LIC_EXPIRED:2". Any other value, including 0 or a negative, gives "unknown error:"
        // plus the code.
        if (code == 1) {
            return "THID_KEY_ERROR:" + code;
        } else if (code == 2) {
            return "THID_LIC_EXPIRED:" + code;
        } else if (code == 3) {
            return "THID_LIC_ERROR:" + code;
        } else if (code == 4) {
            return "THID_MODEL_ERROR:" + code;
        } else if (code == 5) {
            return "THID_NEED_INIT:" + code;
        } else if (code == 6) {
            return "THID_NEED_DESTROY:" + code;
        } else {
            return "unknown error:" + code;
        }
    }

    public int getCode() {
        return code;
    }
}
