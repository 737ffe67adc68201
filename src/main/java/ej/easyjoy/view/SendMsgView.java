/*
 * Provides the message bar at the bottom of SendActivity: an input field plus a send control that
 * switches between SendButton2 and an ElasticImageView depending on whether any text is typed.
 * Tapping send delivers up to 255 characters to the client set through setClientData, using
 * JobService's UDP sender on a background thread. File picks come back through onActivityResult
 * and are sent to that client, or passed to ChooseUserActivity when no client is set. Each layout
 * pass reports the bar height to the activity and keeps the send control vertically centred.
 */
package ej.easyjoy.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.ChooseUserActivity;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.JobService;
import ej.easyjoy.easysender.SendActivity;
import ej.easyjoy.easysender.cn.R;

import java.util.ArrayList;

public class SendMsgView extends LinearLayout implements View.OnClickListener {
    private EditText mEditText;
    private FrameLayout mSend;
    private View mTitleLayout;
    private boolean bHide;
    private ClientData mClientData;
    private SendButton2 mSendBtn;
    private ElasticImageView mSendText;
    private SendActivity mContext;

    public SendMsgView(Context context) {
        super(context);
    }

    private float mLastY = 0;

    public SendMsgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = (SendActivity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.sendmsg_layout, this);
        mTitleLayout = findViewById(R.id.title_layout);
        mEditText = (EditText) findViewById(R.id.message);
        mSend = (FrameLayout) findViewById(R.id.send);
        mSendBtn = (SendButton2) findViewById(R.id.sendBtn);
        mSendText = (ElasticImageView) findViewById(R.id.sendText);
       // Empty input shows SendButton2 and resets the elastic button's shape; any text swaps in
       // mSendText instead.
       mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(mEditText.getText().toString())) {
                    mSendText.resetShape();
                    mSendText.setVisibility(GONE);
                    mSendBtn.setVisibility(VISIBLE);
                } else {
                    mSendText.setVisibility(VISIBLE);
                    mSendBtn.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text of 255 characters or more is cut to its first 255, e.g. 300 typed
                // characters send 255. The UDP send runs on a new thread to keep network I/O off
                // the UI thread. Clearing the field afterwards fires the watcher, which brings
                // SendButton2 back.
                String text = mEditText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (text.length() >= 255) {
                        text = text.substring(0, 255);
                    }

                    final String content = text;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JobService.getSendUdp().sendText(content, mClientData);
                        }
                    }).start();

                    mEditText.setText("");
                }
            }
        });

        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field scrolls the transfer list to its last item.
                mContext.scrollToBottom();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Does the same swap as the text watcher but resets mSendText's shape in both cases, so
     * callers can redraw the buttons without a text change.
     */
    public void resetButton() {
        Log.i("easySender", "resetButton = ");

        if (TextUtils.isEmpty(mEditText.getText().toString())) {

            mSendText.resetShape();
            mSendText.setVisibility(GONE);
            mSendBtn.setVisibility(VISIBLE);
        } else {
            mSendText.resetShape();
            mSendText.setVisibility(VISIBLE);
            mSendBtn.setVisibility(GONE);
        }

    }


    public void reset() {
        mEditText.setText("");
        hideSelf();
    }


    private int mLastHeight = 0;

    /**
     * Each pass tells the activity the bar height. When SendButton2 is closed and the height
     * changed, the send control's bottom margin becomes half the spare space, e.g. a 120 px bar
     * and an 80 px control give 20 px. mLastHeight stops the same height from being applied again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Log.i("easySender", "mEditText.height = " + mTitleLayout.getHeight());

        mContext.setScrollBottom(mTitleLayout.getHeight());

        if (!mSendBtn.isOpen() && mLastHeight != mTitleLayout.getHeight()) {
            mLastHeight = mTitleLayout.getHeight();
            LayoutParams lp = (LayoutParams) mSend.getLayoutParams();
            lp.bottomMargin = (mTitleLayout.getHeight() - mSend.getHeight()) / 2;
            mSend.setLayoutParams(lp);
        }
    }


    public void setHide(boolean b) {
        bHide = b;
    }

    public void setClientData(ClientData cd) {
        mClientData = cd;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePicChoose(requestCode, resultCode, data);
    }

    /**
     * Acts only on a successful file-choose result. The picked paths arrive as a string list under
     * the extra named data and are copied into an array.
     */
    private void handlePicChoose(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.REQUEST_CODE_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data != null) {
            String[] path = null;

            if (data != null) {
                ArrayList<String> ss = data.getStringArrayListExtra("data");
                path = new String[ss.size()];
                ss.toArray(path);
            }

            // With a target client, the list is sent on a background thread; otherwise
            // ChooseUserActivity receives the paths so a recipient can be picked.
            if (mClientData != null) {
                final String[] selectedPaths = path;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JobService.getSendUdp().sendFileList(mContext, selectedPaths, mClientData);
                    }
                }).start();
            } else {
                Intent it = new Intent(mContext, ChooseUserActivity.class);
                it.putExtra("fromMain", true);
                it.putExtra("path", path);
                mContext.startActivity(it);
            }
        }
    }

    /**
     * Uses the window token of the activity's focused view. With nothing focused the keyboard is
     * left alone, and failures to hide it are only printed.
     */
    public void hideInputMethod() {
        View currentFocusView = mContext.getCurrentFocus();
        if (currentFocusView != null) {//顺便给了一个判断不为空
            InputMethodManager inputManager;
            inputManager = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                inputManager.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public SendButton2 getSendView() {
        return mSendBtn;
    }

    public View getLayout() {
        return mTitleLayout;
    }

    public int getCloseHeight() {
        return mTitleLayout.getHeight();
    }

    public boolean isOpen() {
        return mSendBtn.isOpen();
    }

    /**
     * Closing delegates to SendButton2.hide, and isOpen reports the state of that same button.
     */
    public void hideSelf() {
        mSendBtn.hide();
    }
}
