/*
 * Semaphore that also carries a text state, a lock flag and a resend counter. These extra fields
 * are plain, unsynchronized values that acquire and release never touch, and toString keeps
 * Semaphore's output.
 */
package ej.easyjoy.easysender;

import java.util.concurrent.Semaphore;

public class EasySemaphore extends Semaphore {
    public EasySemaphore(int permits) {
        super(permits);
    }

    private String mState = "";
    boolean bLock = false;

    int reSendTimes = 0;

    public EasySemaphore(int permits, boolean fair) {
        super(permits, fair);
    }

    public void setLock(boolean b) {
        bLock = b;
    }

    public boolean isLock() {
        return bLock;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getState() {
        return mState;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
