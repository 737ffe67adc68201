/*
 * Renders one outgoing transfer, either a text message or a file, as a chat-style row in
 * SendActivity and keeps it in step with the transfer's lifecycle. The constructor inflates the
 * layout and chooses which widgets are visible from passData.text and passData.state. It then
 * formats the name, time and size, and posts a task that picks a thumbnail by file type. Later
 * callbacks (setProgress, cancel, otherCancel, failed, timeout, changeState) swap the progress
 * widgets for a tick or a cross. The shared bCancel flag freezes the row once it is cancelled or
 * failed. Image previews are scaled on a worker thread and handed back through mHandler, which
 * then asks for a scroll to the bottom on the next layout pass.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.ShareData;
import ej.easyjoy.easysender.BitmapUtils;
import ej.easyjoy.easysender.ClientDatabase;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.FileTypeUtils;
import ej.easyjoy.easysender.JobService;
import ej.easyjoy.easysender.PassDatabase;
import ej.easyjoy.easysender.SendActivity;
import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.UserActivity;
import ej.easyjoy.easysender.cn.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SendItemView extends PassDataLayout {
    private PassData mPassData;

    private LinearLayout mLayout;
    private TextView fileName;
    private TextView mTime;
    private TextView mSize;


    private LinearLayout mIconView;
    private ImageView mIcon;

    private ProgressBar mProgress;
    private TextView mProgressText;
    private TextView mStateText;
    private TextView mClientName;
    private TextView mCancelBtn;
    private ImageView mThumb;
    private ImageView mImageThumb;
    /**
     * True when the file is an existing image. The row then shows the scaled preview in thumb_1
     * instead of the regular content box, and getContentView returns that preview.
     */
    private boolean bImage = false;
    private LinearLayout mProLayout;

    private PassDatabase mDatabase;
    private ClientDatabase mClientDatabase;

    private SendActivity mContext;

    public SendItemView(Context context, final ClientData clientData, final PassData passData) {
        super(context, clientData, passData);
        mDatabase = PassDatabase.getInstance(context);
        mClientDatabase = ClientDatabase.getInstance(context);
        // The cast requires a SendActivity context; any other context throws ClassCastException
        // here. scrollToBottom and the screen-width lookups below go through this field.
        mContext = (SendActivity) context;
        mPassData = passData;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.send_item_layout, this);
        mLayout = (LinearLayout) findViewById(R.id.contentLayout);
        fileName = (TextView) findViewById(R.id.filename);
        mTime = (TextView) findViewById(R.id.time);
        mSize = (TextView) findViewById(R.id.size);
        mIconView = (LinearLayout) findViewById(R.id.userIcon);
        mIcon = (ImageView) findViewById(R.id.icon);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgressText = (TextView) findViewById(R.id.progressText);
        mStateText = (TextView) findViewById(R.id.stateText);
        mClientName = (TextView) findViewById(R.id.clientName);
        mCancelBtn = (TextView) findViewById(R.id.cancel_btn);
        mThumb = (ImageView) findViewById(R.id.thumb);
        mImageThumb = (ImageView) findViewById(R.id.thumb_1);

        mClientName.setText(mClientDatabase.getMyClienData().nickName);

        mProLayout = (LinearLayout) findViewById(R.id.pro_layout);

        // A non-empty text marks a chat message rather than a file. There is no thumbnail, the
        // progress area shrinks to its content on the right, and only a failed message keeps a
        // visible state icon.
        if (!TextUtils.isEmpty(passData.text)) {
            mThumb.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mProLayout.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.RIGHT;
            mProLayout.setLayoutParams(lp);

            lp = (LinearLayout.LayoutParams) fileName.getLayoutParams();
            lp.topMargin = 0;
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            fileName.setLayoutParams(lp);

            if (passData.state.equals("failed")) {
                mCancelBtn.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.VISIBLE);
                changeStateIcon(2);
            } else {
                // Messages that did not fail show nothing but their text, so the whole progress
                // area is removed.
                findViewById(R.id.pro_layout).setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.GONE);
            }

            fileName.setText(passData.text);
            fileName.setTextSize(14f);
            // Message bubbles are capped at 55% of the screen width, e.g. 594 px on a 1080 px
            // screen.
            fileName.setMaxWidth((int) (Tools.getScreenWidth(mContext) * 0.55f));
            fileName.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            // File rows get a fixed content width of 55% of the screen width.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
            lp.width = (int) (Tools.getScreenWidth(mContext) * 0.55f);
            mLayout.setLayoutParams(lp);

            fileName.setText(passData.filename);

            // Each known state string sets which of the cancel button, percentage and state icon
            // are shown. Finished states get a tick (0) or a cross (2); wait and passing pass 1,
            // which changeStateIcon leaves untouched. An unknown state keeps the layout defaults.
            if ("success".equals(passData.state)) {
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.VISIBLE);

                changeStateIcon(0);
            } else if ("cancel".equals(passData.state)) {
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.VISIBLE);

                changeStateIcon(2);
            } else if ("other_cancel".equals(passData.state)) {
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.VISIBLE);

                changeStateIcon(2);
            } else if ("wait".equals(passData.state)) {
                mCancelBtn.setVisibility(View.VISIBLE);
                mStateText.setVisibility(View.VISIBLE);

                changeStateIcon(1);

                // A waiting transfer starts with the bar at 0%. Through setProgress this also
                // makes the bar, percentage and state widgets visible.
                setProgress(0);
            } else if ("failed".equals(passData.state)) {
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.VISIBLE);
                findViewById(R.id.thumb_1_state).setVisibility(View.VISIBLE);

                changeStateIcon(2);
            } else if ("passing".equals(passData.state)) {
                mCancelBtn.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);
                mStateText.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);

                changeStateIcon(1);
            }

            // Existing image files switch to the preview layout. root stays hidden until
            // ImageLoadThread delivers the bitmap through mHandler.
            if (FileTypeUtils.isImageFileType(passData.sendPath) && Tools.fileExsits(passData.sendPath)) {
                bImage = true;
                findViewById(R.id.mainLayout).setVisibility(View.GONE);
                findViewById(R.id.root).setVisibility(View.GONE);
                findViewById(R.id.thumb_1_state).setVisibility(View.VISIBLE);
            }
        }

        // Cancelling sets the record's state to cancel before persisting it, so the stored state
        // matches. It records the action in ShareData and sends a cancel order to
        // clientData.clientIp. It then calls cancel(), which sets bCancel so late progress,
        // failure or timeout callbacks no longer change the row.
        mCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCancelBtn.setVisibility(GONE);
                passData.state = "cancel";
                ShareData.putActionValue(mContext, passData, "ACTIONL", "ACTION_PASS_SENDER_CANCEL");
                mDatabase.update(passData);
                mProgress.setVisibility(View.GONE);

                JobService.sendServerOrder(Constant.ORDER_SENDER_CANCEL_PASS, passData, clientData.clientIp);
                cancel();
            }
        });
        // The avatar shows the local user, so tapping it opens UserActivity with the local client
        // data.
        mIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, UserActivity.class);
                it.putExtra("data", mClientDatabase.getMyClienData());
                mContext.startActivity(it);
            }
        });


        // File names of 18 or more characters are cut to their first 12 characters, two dots and
        // their last 6, which keeps the extension: vacation_pictures_beach.jpg becomes
        // vacation_pic..ch.jpg. Message text is left whole.
        if (TextUtils.isEmpty(passData.text)) {
            String text = fileName.getText().toString();
            if (text.length() >= 18) {
                fileName.setText(text.substring(0, 12) + ".." + text.substring(text.length() - 6, text.length()));
            }
        } else {
            String text = fileName.getText().toString();
            fileName.setText(text);
        }


        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM yyyy");
        // passData.time holds epoch milliseconds as a string. It is shown as HH:mm dd/MM yyyy in
        // the default locale and time zone.
        String retStrFormatNowDate = sdf.format(new Date(Long.valueOf(passData.time)));
        mTime.setText(retStrFormatNowDate);

        // Thresholds are strict and use powers of 1024 with two decimals, e.g. 1536 bytes gives
        // 1.50KB. Sizes of 1024 bytes or less leave mSize with its layout text.
        if (passData.size > 1024 * 1024 * 1024) {
            mSize.setText(doubleToString(1f * passData.size / (1024f * 1024f * 1024f)) + "GB");
        } else if (passData.size > 1024 * 1024) {
            mSize.setText(doubleToString(1f * passData.size / (1024f * 1024f)) + "MB");
        } else if (passData.size > 1024) {
            mSize.setText(doubleToString(1f * passData.size / 1024f) + "KB");
        }

        // Runs on the UI thread after the constructor returns. File rows narrow the name column to
        // 33% of the screen width, then a default icon is chosen by file type.
        post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(passData.filename)) {
                    int width = (int) (Tools.getScreenWidth(mContext) * 0.33f);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fileName.getLayoutParams();
                    lp.width = width;
                    fileName.setLayoutParams(lp);
                }

                // Audio and video get only a default icon. Images, APKs and text files also start
                // ImageLoadThread when the file exists, and all other types return after the
                // generic icon.
                if (!TextUtils.isEmpty(passData.sendPath)) {
                    if (FileTypeUtils.isAudioFileType(passData.sendPath)) {
                        mThumb.setImageResource(R.drawable.audio_default);
                    } else {
                        if (FileTypeUtils.isVideoFileType(passData.sendPath)) {
                            mThumb.setImageResource(R.drawable.vedio_default);
                        } else {
                            if (FileTypeUtils.isImageFileType(passData.sendPath)) {
                                mThumb.setImageResource(R.drawable.image_default);
                            } else {
                                if (FileTypeUtils.isAPKFile(passData.sendPath)) {
                                    mThumb.setImageResource(R.drawable.apk_default);
                                } else if (FileTypeUtils.isTxtType(passData.sendPath)) {
                                    mThumb.setImageResource(R.drawable.txt_default);
                                } else {
                                    mThumb.setImageResource(R.drawable.else_default);
                                    return;
                                }
                            }

                            if (Tools.fileExsits(passData.sendPath)) {
                                new ImageLoadThread(passData.sendPath).start();
                            }
                        }
                    }
                }
            }
        });

        // The avatar follows the local user's sex field: 0 selects the male drawable and any other
        // value the female one.
        if (mClientDatabase.getMyClienData().sex == 0) {
            mIcon.setImageResource(R.drawable.myself_man);
        } else {
            mIcon.setImageResource(R.drawable.myself_woman);
        }
    }

    /**
     * Always formats with two decimals, e.g. 1.5f gives 1.50, using DecimalFormat's default
     * half-even rounding.
     */
    private String doubleToString(float num) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//..表示保留两位小数
        return decimalFormat.format(num);
    }


    @Override
    public View getContentView() {
        // Image rows expose the preview as their content view; all other rows expose
        // contentLayout.
        return bImage ? findViewById(R.id.thumb_1) : findViewById(R.id.contentLayout);
    }

    @Override
    public View getIconView() {
        return mIconView;
    }

    @Override
    public void hideButton() {
        mCancelBtn.setVisibility(GONE);
    }

    @Override
    public void setProgress(int percent) {
        super.setProgress(percent);
        if (!bCancel) {
            mStateText.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);

            mProgress.setProgress(percent);
            mProgress.setProgress(percent);
            mProgressText.setText(String.valueOf(percent) + "%");
        }
    }

    /**
     * Set by mHandler after a preview arrives, so the next onLayout scrolls the activity to the
     * bottom once. The canToBottom flag from the superclass can hold the scroll back.
     */
    private boolean bScrollToBottom = false;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (bScrollToBottom && canToBottom) {
            mContext.scrollToBottom();
            bScrollToBottom = false;
        }
    }

    @Override
    public void otherCancel() {
        super.otherCancel();
        mProgress.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mStateText.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.GONE);

        changeStateIcon(2);
    }

    /**
     * Shared stop flag. cancel and failed set it, and setProgress, failed and timeout check it, so
     * the first terminal event decides how the row looks.
     */
    private boolean bCancel;

    @Override
    public void cancel() {
        super.cancel();
        bCancel = true;
        mProgress.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mStateText.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.GONE);
        changeStateIcon(2);
    }

    @Override
    public void failed() {
        super.failed();
        if (!bCancel) {
            bCancel = true;
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            mStateText.setVisibility(View.VISIBLE);

            findViewById(R.id.pro_layout).setVisibility(View.VISIBLE);

            changeStateIcon(2);
        }
    }

    @Override
    public void timeout() {
        super.timeout();
        if (!bCancel) {
            findViewById(R.id.stateText).setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);

            findViewById(R.id.pro_layout).setVisibility(View.VISIBLE);
            mStateText.setVisibility(VISIBLE);

            changeStateIcon(2);
        }
    }

    /**
     * Maps 0 to the tick background on the state text, and 2 to the cross on both the state text
     * and the preview badge. Any other value, such as the 1 used while waiting or sending, changes
     * nothing.
     */
    private void changeStateIcon(int state) {
        switch (state) {
            case 0:
                mStateText.setBackgroundResource(R.drawable.gou);
                break;
            case 2:
                mStateText.setBackgroundResource(R.drawable.cha);
                TextView imgThumb = (TextView) findViewById(R.id.thumb_1_state);
                imgThumb.setBackgroundResource(R.drawable.cha);
                break;

        }
    }

    @Override
    public void changeState() {
        super.changeState();
        mProgressText.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        changeStateIcon(0);
    }


    /**
     * Worker that fits the image inside a box 55% of the screen width wide and 50% of it tall. It
     * keeps the aspect ratio, never enlarges, and decodes the thumbnail off the UI thread.
     */
    class ImageLoadThread extends Thread {
        private String mPath;

        public ImageLoadThread(String path) {
            mPath = path;
        }

        public void run() {
            super.run();

            String filePath = mPath;
            Log.i("easySender", "send ImageLoadThread = " + filePath + "    " + (new File(filePath)).length());

            int maxWidth = (int) (Tools.getScreenWidth(mContext) * 0.55f);
            int maxHeight = (int) (Tools.getScreenWidth(mContext) * 0.5f);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode reads the image size without allocating pixels. If either side
            // is not positive, for instance when the file cannot be decoded, nothing is posted and
            // the preview stays hidden.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, opts);
            int src_width = opts.outWidth;
            int src_height = opts.outHeight;

            if (src_width > 0 && src_height > 0) {
                int thumb_width = 0, thumb_height = 0;
                float scale_y = (1f * src_height) / maxHeight;
                float scale_x = (1f * src_width) / maxWidth;

                // The larger ratio sets one scale factor for both sides. On a 1080 px screen the
                // box is 594x540; a 4000x3000 photo gives scale_x 6.73 and scale_y 5.56, so both
                // sides are divided by 6.73, giving 594x445.
                if (scale_y > 1 || scale_x > 1) {
                    if (scale_y > scale_x) {
                        thumb_width = (int) (1f * src_width / scale_y);
                        thumb_height = (int) (1f * src_height / scale_y);
                    } else {
                        thumb_width = (int) (1f * src_width / scale_x);
                        thumb_height = (int) (1f * src_height / scale_x);
                    }
                } else {
                    thumb_width = src_width;
                    thumb_height = src_height;
                }

                Log.i("easySender", "src_width,src_height = " + src_width + "," + src_height + "  thumb_width,thumb_height = " + thumb_width + "," + thumb_height);

                Bitmap bmp = BitmapUtils.getImageThumbnail(mPath, thumb_width, thumb_height, true);

                // The bitmap goes back through mHandler because views may only be changed on the
                // UI thread.
                Message msg = new Message();
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it runs on the looper of the thread that builds
     * this view. It sets the preview, reveals root and arms bScrollToBottom for the next onLayout.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            mImageThumb.setImageBitmap((Bitmap) msg.obj);
            findViewById(R.id.root).setVisibility(View.VISIBLE);
            bScrollToBottom = true;
        }
    };
}
