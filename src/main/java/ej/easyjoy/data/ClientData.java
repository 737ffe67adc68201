/*
 * Serializable record of one peer: identity, address, profile fields and counters, with COLUMN_
 * constants naming its storage columns. Equality depends only on uid.
 */
package ej.easyjoy.data;

import ej.easyjoy.easysender.Tools;

import java.io.Serializable;

public class ClientData implements Serializable {
    public static String COLUMN_ID = "id";
    public static String COLUMN_CLIENTNAME = "clientName";
    public static String COLUMN_CLIENTIP = "ip" ;
    public static String COLUMN_TASKNUM = "tasknum" ;
    public static String COLUMN_SEX = "sex" ;
    public static String  COLUMN_NICKNAME = "nickname" ;
    public static String  COLUMN_BIRTHDAY = "birthday" ;
    public static String  COLUMN_LOCAL = "local" ;
    public static String  COLUMN_REMARKS  = "remark" ;
    public static String  COLUMN_PHONETYPE  = "phoneType" ;
    public String  uid;
    public String clientName;
    public String clientIp;
    public int taskNum;
    public int sex;
    public String nickName;
    public String birthday;
    public String local;
    public String remark;
    public String  phoneType;
    public int sendTimes = 0;
    public int version;
    public boolean beRefreshing;

    /**
     * Fills profile defaults only; uid, clientName and clientIp stay null until set.
     */
    public ClientData(){
        sex = 0; //默认男性
        nickName = Tools.getName();
        birthday = "09/09/1999";
        local = "";
        remark = "";
        beRefreshing = false;
    }

    /**
     * Sets identity and address only; nickName, remark, birthday and local stay null and sex stays
     * 0.
     */
    public ClientData(String uid, String client, String ip){
        this.uid = uid;
        clientIp = ip;
        clientName = client;
    }

    @Override
    public String toString() {
        return "uid  = " + uid +",sex = " + sex + ",nickname = " + nickName + ",birthday = " + birthday + ",local = " + local + ",remark = " + remark;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClientData)) {
            return false;
        }
        ClientData data = (ClientData)o;
        return data.uid != null && data.uid.equals(uid);
    }
}
