/*
 * Serializable record for one transferred item, holding file, directory and text fields, sender
 * and receiver uids, sizes, progress counters, a status string and per-entry arrays.
 */
package ej.easyjoy.data;

import java.io.Serializable;

public class PassData implements Serializable {
    public String id;
    public String filename;
    public String sendPath;
    public int size;
    public int dataNumber;
    public String serverUid;
    public String clientUid;
    public int bRead;   // 0 表示未读，1表示已经看过
    public ClientData clientData;
    public String text; //传输的内容是文字的
    public String state; //记录当前传输状态，是成功了，还是失败了，等待
    public String time; //传输时间
    public String dirName;
    public int dirSize;
    public int hasSendSize;
    public int curSendSize;

    public byte[] curPassData;

    public String id_list[];
    public String sendPath_list[];
    public String filename_list[];
    public int size_list[];
    public int has_send_list[];
    public String state_list[];

    public int pass_timeout_times;
    /**
     * Strings start empty so TextUtils checks treat a new item as non-text, while dirName stays
     * null so it is not a directory; time is the creation moment in epoch milliseconds, as a
     * string.
     */
    public PassData(){
        sendPath = "";
        filename = "";
        bRead = 0;
        serverUid = "";
        clientUid = "";
        text = "";
        state = "";
        time = "" + System.currentTimeMillis();
    }
}
