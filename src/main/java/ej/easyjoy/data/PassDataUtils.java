/*
 * Shared string constants for transfer actions and for the state values stored in PassData.state,
 * plus helpers that classify a PassData and format it for logs.
 */
package ej.easyjoy.data;

import android.text.TextUtils;

public class PassDataUtils {
    public static final String ACTION = "ACTIONL";
    public static final String ACTION_PASS_ACCEPT = "ACTION_PASS_ACCEPT";
    public static final String ACTION_PASS_DELETE = "ACTION_PASS_DELETE";
    public static final String ACTION_PASS_SENDER_CANCEL = "ACTION_PASS_SENDER_CANCEL";
    public static final String ACTION_PASS_RECEVIER_CANCEL = "ACTION_PASS_RECEVIER_CANCEL";
    public static final String ACTION_PASS_WAIT_FOR_RECEIVER = "ACTION_PASS_WAIT_FOR_RECEIVER";



    /**
     * 传输状态
     */
    public static final String PASS_WAIT = "wait";
    public static final String PASS_PASSING = "passing";
    public static final String PASS_SUCCESS = "success";
    public static final String PASS_FAILED = "failed";
    public static final String PASS_CANCEL = "cancel";
    public static final String PASS_OHTER_CANCEL = "other_cancel"; //由于对方取消传输导致本端传输失败
    public static final String PASS_ACCEPT = "accept";

    /**
     * Builds a one-line debug string from the id, the uids, the path, state, text, time and
     * progress fields.
     */
    public static String toString(PassData pd){
        return "{id = " + pd.id + ",ServerUid = " + pd.serverUid + " ,ClientUId = " + pd.clientUid + ",sendPath = " + pd.sendPath + ",state = " + pd.state + ",text = " + pd.text + ",time = " + pd.time + ",sendSize = " + pd.hasSendSize + ",totalsize = " + pd.size;
    }

    /**
     * An item counts as a directory exactly when dirName is non-empty, null included as empty.
     */
    public static boolean isDir(PassData pd){
        return !TextUtils.isEmpty(pd.dirName);
    }

    /**
     * An item counts as text exactly when text is non-empty; this test is separate from isDir, so
     * both can be true.
     */
    public static boolean isTextItem(PassData pd){
        return !TextUtils.isEmpty(pd.text);
    }
}
