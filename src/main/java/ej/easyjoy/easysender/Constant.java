/*
 * Holds app-wide constants: store-page URL prefixes to which a package name is appended, file-type
 * and order codes, size units, and event labels. ClientUdp sizes every UDP send and receive buffer
 * with byteSize.
 */
package ej.easyjoy.easysender;

public class Constant {

    public static final String EASY_NOTE_DOWNLOAD_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=";
    public static final String EASY_NOTE_DOWNLOAD_URL_GOOGLE = "https://play.google.com/store/apps/details?id=";
    public static final int REQUEST_CODE_CHOOSE_FILE = 17;

    /**
     * 30 * 1024 = 30720 bytes, so a packet's serialized payload must fit in the space after the 4
     * header bytes.
     */
    public static final int byteSize = 30 * 1024;
    public static final int REFRESH_TIME = 2000;

    public static final long KB = 1024L;
    /**
     * Because KB is long, these products are long: MB = 1,048,576 and GB = 1,073,741,824, and
     * their multiples do not overflow int arithmetic.
     */
    public static final long MB = Constant.KB * Constant.KB;
    public static final long GB = Constant.KB * Constant.KB * Constant.KB;

    public static final int FILE_TYPE_ALL = 0x1120;
    public static final int FILE_TYPE_AUD = 0x1121;
    public static final int FILE_TYPE_VED = 0x1122;
    public static final int FILE_TYPE_IMG = 0x1199;

    public static final int ORDER_SENDER_SEND_TEXT = -17;
    /**
     * receiver already save, for text
     */
    public static final int ORDER_SENDER_TEXT_RECEIVE_SUCCESS = -18;
    public static final int ORDER_RECEIVE_FINISHED = -21;
    public static final int ORDER_ACCEPT_PASS = -18;
    public static final int ORDER_SENDER_CANCEL_PASS = -19;
    public static final int ORDER_RECEIVER_CANCEL_PASS = -20;

    /**
     * Fields declared in an interface are implicitly public static final, so each label is a
     * string constant.
     */
    public interface FIREBASE {
        String OPEN_SETTING = "open setting";
        String OPEN_APP = "open app";
        String HIGH_OPINION = "high opinion";
        String MODIFY_NICKNAME = "modify nickname";
        String MODIFY_REMARK = "modify remark";
        String MODIFY_SEX = "modify sex";
        String MODIFY_LOCATION = "modify location";
        String MODIFY_BIRTHDAY = "modify birthday";
        String SEND_PIC = "send pictures";
        String SEND_OTHER = "send other files";
    }
}
