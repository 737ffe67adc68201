// Stand-in for the Tencent ad SDK (com.qq.e): the error its listeners receive. Here it only
// carries the "no ad" code and message that the other stand-ins report.
package com.qq.e.comm.util;

public class AdError {
    private int mErrorCode;
    private String mErrorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.mErrorCode = errorCode;
        this.mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
