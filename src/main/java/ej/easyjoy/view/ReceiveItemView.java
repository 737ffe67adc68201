/*
 * Builds one chat-style row for an incoming transfer from the sender's ClientData and the
 * transfer's PassData; the row shows either a short text message or a file. The constructor picks
 * the layout for that kind and for the stored state (wait, passing, success, cancel, other_cancel,
 * failed), then wires the accept, cancel and avatar clicks. Later calls to setProgress, cancel,
 * otherCancel, failed and timeout update the same widgets, and bCancel stops most updates once the
 * row is cancelled. When a received image exists, the row stays hidden until ImageLoadThread
 * decodes a scaled thumbnail on a worker thread and hands it to mHandler, which shows it and flags
 * a scroll for the next layout. State changes are written back through PassDatabase.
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

/*
 * 接收文件时，用户看到的条目UI
 */
public class ReceiveItemView extends PassDataLayout{
    
    private TextView fileName;
    private TextView mSize;
    private ProgressBar mProgress;
    private TextView mProgressText;
    private TextView mStateText;
    private TextView mClientName;
    /**
     * Held as SendActivity so the row can call scrollToBottom; because of the cast in the
     * constructor, the view can only be created with that activity as its context.
     */
    private SendActivity mContext;
    private LinearLayout mLayout;
    private TextView mBtnAccept;
    private TextView mCancelBtn;
    private TextView mTime;
    private ImageView mThumb;
    private ImageView mIcon;
    private ImageView mImageThumb;
    /**
     * Set by cancel and otherCancel; once true, setProgress, failed and timeout leave the widgets
     * alone.
     */
    private boolean bCancel;
    private PassData mPassData;
    private ClientDatabase mClientDatabase;
    private LinearLayout mIconView;
    /**
     * True when the row shows only a received image thumbnail; it switches getContentView to
     * mImageThumb.
     */
    private boolean bImage = false;
    /**
     * Created while the constructor runs, so it delivers on that thread's looper; it takes the
     * bitmap from ImageLoadThread, reveals the hidden root, shows the image and flags a scroll for
     * onLayout.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            findViewById(R.id.root).setVisibility(View.VISIBLE);
            mImageThumb.setImageBitmap((Bitmap)msg.obj);
            bScrollToBottom = true;
        };
    };
    /**
     * Consumed once in onLayout; set after a thumbnail has been placed in mImageThumb.
     */
    private boolean bScrollToBottom;
    
    /**
     * All widget states are fixed here from the stored PassData; later calls only move the row
     * between states.
     */
    public ReceiveItemView(final Context context, final ClientData clientData, final PassData passData) {
        super(context, clientData, passData);
        mContext = (SendActivity)context;
        mPassData = passData;
        mClientDatabase = ClientDatabase.getInstance(mContext);
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.recive_item_layout, this);
        mLayout = (LinearLayout)findViewById(R.id.contentLayout);
        fileName = (TextView)findViewById(R.id.filename);
        mIconView = (LinearLayout)findViewById(R.id.userIcon);
        mIcon = (ImageView)findViewById(R.id.icon);
        mSize = (TextView)findViewById(R.id.size);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mProgressText = (TextView)findViewById(R.id.progressText);
        mStateText = (TextView)findViewById(R.id.stateText);
        mClientName = (TextView)findViewById(R.id.clientName);
        mBtnAccept = (TextView)findViewById(R.id.accept);
        mCancelBtn = (TextView)findViewById(R.id.cancel);
        mTime = (TextView)findViewById(R.id.time);
        mThumb = (ImageView)findViewById(R.id.thumb);
        mImageThumb = (ImageView)findViewById(R.id.thumb_1);
        
        // The display name falls back from remark to nickName to phoneType and takes the first
        // non-empty one.
        String senderName;
        if (!TextUtils.isEmpty(clientData.remark)){
            senderName = clientData.remark;
        }else if (!TextUtils.isEmpty(clientData.nickName)){
            senderName = clientData.nickName;
        }else{
            senderName = clientData.phoneType;
        }
        // A non-empty text marks a chat message rather than a file: the bubble wraps its content,
        // and the thumbnail, progress area and state mark are hidden; success and failed also
        // clear the buttons and progress widgets.
        if (!TextUtils.isEmpty(passData.text)){
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)fileName.getLayoutParams();
            lp.topMargin = 0;
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            fileName.setLayoutParams(lp);
            findViewById(R.id.stateText).setVisibility(View.GONE);
            mThumb.setVisibility(View.GONE);
            mClientName.setText(senderName);
            fileName.setText(passData.text);
            fileName.setTextSize(14);
            fileName.setTextColor(mContext.getResources().getColor(R.color.black));
            fileName.setMaxWidth((int)(Tools.getScreenWidth(mContext)*0.55f));
            findViewById(R.id.pro_layout).setVisibility(View.GONE);
            mStateText.setVisibility(View.GONE);
            if ("success".equals(passData.state)){
                mCancelBtn.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mStateText.setVisibility(View.GONE);
                mBtnAccept.setVisibility(View.GONE);
            }else if ("failed".equals(passData.state)){
                mCancelBtn.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mBtnAccept.setVisibility(View.GONE);
            }
        }else {
            // File rows get a bubble 55% of screen width and a name column 33% of it; on a 1080 px
            // screen, for example, these are 594 px and 356 px.
            RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mLayout.getLayoutParams();
            lp.width = (int)(Tools.getScreenWidth(mContext)*0.55f);
            mLayout.setLayoutParams(lp);

            fileName.setText(passData.filename);
            mClientName.setText(senderName);

            int width = (int) (Tools.getScreenWidth(mContext) * 0.33f);
            LinearLayout.LayoutParams lp_text = (LinearLayout.LayoutParams) fileName.getLayoutParams();
            lp_text.width = width;
            fileName.setLayoutParams(lp_text);

            // The placeholder icon is chosen by extension tests in the order audio, video, image,
            // APK, text, with else_default for anything else.
            String filepath = Tools.DESTINATIONPATH + passData.filename;
            if (FileTypeUtils.isAudioFileType(filepath)) {
                mThumb.setImageResource(R.drawable.audio_default);
            } else if (FileTypeUtils.isVideoFileType(filepath)) {
                mThumb.setImageResource(R.drawable.vedio_default);
            } else if (FileTypeUtils.isImageFileType(filepath)) {
                mThumb.setImageResource(R.drawable.image_default);
            } else if (FileTypeUtils.isAPKFile(filepath)) {
                mThumb.setImageResource(R.drawable.apk_default);
            } else if (FileTypeUtils.isTxtType(filepath)) {
                mThumb.setImageResource(R.drawable.txt_default);
            } else {
                mThumb.setImageResource(R.drawable.else_default);
            }

            // Only wait shows accept, and only wait and passing show cancel; the finished states
            // success, cancel, other_cancel and failed hide both buttons.
            if ("success".equals(passData.state)) {
                mBtnAccept.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.GONE);
                changeStateIcon(0);

                // A successful row loads a thumbnail only if the file is still on disk under
                // DESTINATIONPATH.
                if (Tools.fileExsits(Tools.DESTINATIONPATH + passData.filename)) {
                    showThumb(mPassData);
                }
            } else if ("cancel".equals(passData.state)) {
                mBtnAccept.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.GONE);
                changeStateIcon(2);

            }else if ("other_cancel".equals(passData.state)){
                mBtnAccept.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.GONE);
                changeStateIcon(2);
            } else if ("wait".equals(passData.state)) {
                mBtnAccept.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.VISIBLE);
                // setProgress(0) also makes the bar and the percent text visible at 0.
                setProgress(0);
                changeStateIcon(1);

            } else if ("failed".equals(passData.state)) {
                mBtnAccept.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.GONE);
                changeStateIcon(2);

            } else if ("passing".equals(passData.state)) {
                mCancelBtn.setVisibility(View.VISIBLE);
                mBtnAccept.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);
                // The percent is computed from bytes received so far; for example, hasSendSize 512
                // of size 2048 gives 25%.
                mProgressText.setText(String.valueOf((int) (1.0f * passData.hasSendSize / passData.size * 100)) + "%");
                changeStateIcon(1);
            }
            String path = Tools.DESTINATIONPATH + passData.filename;
            // Image rows whose file is on disk, unless cancelled or failed, are hidden entirely;
            // mHandler later shows root with the thumbnail while mainLayout stays hidden, and
            // failed or timeout make both visible again.
            if (FileTypeUtils.isImageFileType(passData.sendPath) && Tools.fileExsits(path)) {
                if (!passData.state.equals("failed") && !passData.state.equals("cancel") && !passData.state.equals("other_cancel")) {
                    bImage = true;
                    findViewById(R.id.mainLayout).setVisibility(View.GONE);
                    findViewById(R.id.root).setVisibility(View.GONE);
                }
            }
        }
        // Accept hides itself at once, then passes a callback and the sender to
        // JobService.checkStateCallback; run() marks the transfer failed, onResult marks it
        // accept, and both paths clear the sender's entry by uid.
        mBtnAccept.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ReceiveItemView.this.mBtnAccept.setVisibility(View.GONE);
                JobService.checkStateCallback(new JobService.stateCallback() {

                    @Override
                    public void run() {
                        // The failure path goes through mHandler so that failed() changes the
                        // views on the handler's thread.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                passData.state = "failed";
                                PassDatabase.getInstance(mContext).update(passData);
                                failed();
                                JobService.removeUserState(clientData.uid);
                            }
                        });

                    }

                    @Override
                    public void onResult(int r) {
                        passData.state = "accept";
                        PassDatabase.getInstance(mContext).update(passData);
                        JobService.removeUserState(clientData.uid);
                    }
                }, clientData);

            }
        });
        
        // The receiver-side cancel saves the cancel state, records the action in ShareData,
        // updates the row through cancel(), then tells the sender at clientIp with
        // ORDER_SENDER_CANCEL_PASS.
        mCancelBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                passData.state = "cancel";
                mCancelBtn.setVisibility(View.GONE);
                PassDatabase.getInstance(mContext).update(passData);
                ShareData.putActionValue(mContext, passData, "ACTIONL", "ACTION_PASS_RECEVIER_CANCEL");
                mProgress.setVisibility(View.GONE);
                cancel();
                JobService.sendServerOrder(Constant.ORDER_SENDER_CANCEL_PASS, passData, clientData.clientIp);
            }
        });
        
        // Tapping the avatar opens UserActivity with the sender's record, looked up by uid in
        // ClientDatabase.
        mIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, UserActivity.class);
                it.putExtra("data", mClientDatabase.getDataByUID(clientData.uid));
                mContext.startActivity(it);
            }
        });
        
        Log.i("easySender", "fileName.getText = "+fileName.getText().length()+"");
        // File names of 18 or more characters are cut to the first 12, two dots and the last 6, so
        // the extension stays visible; for example, holiday_photo_01.jpg (20 characters) becomes
        // holiday_phot..01.jpg.
        if(TextUtils.isEmpty(passData.text)){
            String text = fileName.getText().toString();
            if (text.length()>=18) {
                fileName.setText(text.substring(0, 12)+".."+text.substring(text.length()-6, text.length()));
            }
        } else {
            String text = fileName.getText().toString();
            fileName.setText(text);
        }
        
        // passData.time is read as milliseconds since the epoch and shown as hour:minute day/month
        // year in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM yyyy");
        String time = sdf.format(new Date(Long.valueOf(passData.time)));
        mTime.setText(time);

        // The size uses binary units with two decimals; for example, 1572864 bytes gives 1.50MB.
        // Sizes of 1024 bytes or less leave mSize at its layout text.
        if (passData.size > 1024*1024*1024) {
            mSize.setText(doubleToString(passData.size/(1024*1024*1024f))+"GB");
        } else if (passData.size > 1024*1024) {
            mSize.setText(doubleToString(passData.size/(1024*1024f))+"MB");
        } else if (passData.size > 1024) {
            mSize.setText(doubleToString(passData.size/1024f) + "KB");
        }
        
        // A sex value of 0 picks the male avatar; any other value picks the female one.
        if (clientData.sex == 0) {
            mIcon.setImageResource(R.drawable.male);
        } else {
            mIcon.setImageResource(R.drawable.female);
        }
        
    }
    
    /**
     * Always formats to two decimal places; for example, 2.5 becomes 2.50.
     */
    private String doubleToString(float num){
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(num);
    }

    @Override
    public View getContentView() {
        // Returns the visible body of the row: the thumbnail for image rows, otherwise
        // contentLayout.
        return bImage ? mImageThumb : findViewById(R.id.contentLayout);
    }
    public void hideAcceptButton(){
        mBtnAccept.setVisibility(View.GONE);
    }
    @Override
    public View getIconView() {
        return mIconView;
    }
    
    /**
     * Ignored once cancelled. At 100 the row is finished: progress widgets and buttons hide, the
     * gou mark shows, success is saved to the state column only, and the thumbnail load starts.
     * Below 100, the bar and the percent text update.
     */
    @Override
    public void setProgress(int percent) {
        if (!bCancel) {
            mProgressText.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress(percent);
            if (percent == 100) {
                mProgressText.setVisibility(View.GONE);
                changeStateIcon(0);
                mProgress.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mBtnAccept.setVisibility(View.GONE);

                mPassData.state = "success";
                PassDatabase.getInstance(mContext).updateColumn(mPassData, PassDatabase.COLUMN_STATE, mPassData.state);
                showThumb(mPassData);

            } else {
                mProgress.setProgress(percent);
                mProgressText.setText(String.valueOf(percent) + "%");
            }
        }
    }
    /**
     * super.cancel() runs on every call, but the widgets change only on the first call, guarded by
     * bCancel.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (!bCancel) {
            bCancel = true;
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.VISIBLE);
            mBtnAccept.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            changeStateIcon(2);
        }
    }

    /**
     * Unlike cancel, this has no guard, so each call reapplies the cancelled look.
     */
    @Override
    public void otherCancel() {
        super.otherCancel();
        bCancel = true;
        mProgress.setVisibility(View.GONE);
        mProgressText.setVisibility(View.VISIBLE);
        mBtnAccept.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        changeStateIcon(2);
    }
    
    /**
     * Skipped after a cancel so the cancelled mark stays; otherwise it also shows mainLayout and
     * root again in case the image branch hid them.
     */
    @Override
    public void failed() {
        super.failed();
        Log.i("easySender", "receiver timeout");
        if(!bCancel){
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mBtnAccept.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            changeStateIcon(2);

            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.root).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Makes the same view changes as failed and logs the same message.
     */
    @Override
    public void timeout() {
        super.timeout();
        Log.i("easySender", "receiver timeout");
        if(!bCancel){
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mBtnAccept.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            changeStateIcon(2);

            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.root).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Posts to this view's message queue, then starts an ImageLoadThread for the file under
     * DESTINATIONPATH.
     */
    private void showThumb(final PassData pd){
        post(new Runnable() {

            @Override
            public void run() {
                String filepath = Tools.DESTINATIONPATH + pd.filename;
                if (TextUtils.isEmpty(filepath)){
                    return;
                }
                ImageLoadThread imageLoadThread = new ImageLoadThread(filepath);
                imageLoadThread.start();
            }
        });
    }
    
    /**
     * Decodes a thumbnail on its own thread and hands the Bitmap to mHandler in msg.obj.
     */
    class ImageLoadThread extends Thread{
        private String mPath;
        
        public ImageLoadThread(String path){
            mPath= path;
        }
        @Override
        public void run() {
            super.run();
            String filePath = mPath;
            if (TextUtils.isEmpty(filePath)){
                return;
            }
            Log.i("easySender", "ImageLoadThread = "+ filePath +"    "+ new File(filePath).length());
            int maxWidth = (int)(Tools.getScreenWidth(mContext)*0.55f);
            int maxHeight = (int) (Tools.getScreenWidth(mContext)*0.5f);
            
            // inJustDecodeBounds reads only the image size, without allocating pixels; files that
            // give a non-positive width or height stop here.
            BitmapFactory.Options opts = new BitmapFactory.Options();    
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            int src_width = opts.outWidth;  
            int src_height = opts.outHeight;
            if (src_width <= 0 || src_height <= 0){
                return;
            }
           
            // 按比例缩小到最大宽高以内
            int thumb_width,thumb_height;
            // The larger of the two ratios decides the shrink, so both sides fit in a box 55% by
            // 50% of screen width with the aspect ratio kept. On a 1080 px screen the box is
            // 594x540, so a 4000x3000 photo has ratios 6.73 and 5.56 and becomes 594x445. Images
            // already inside the box keep their size.
            float scale_y = (1.0f*src_height/maxHeight);
            float scale_x = (1.0f*src_width/maxWidth);
            if (scale_y > 1.0 || scale_x > 1.0){
                if (scale_y > scale_x){
                    thumb_width = (int)(1.0f*src_width/scale_y);
                    thumb_height = (int)(1.0f*src_height/scale_y);
                }else{
                    thumb_width = (int)(1.0f*src_width/scale_x);
                    thumb_height = (int)(1.0f*src_height/scale_x);
                }
            }else{
                thumb_width = src_width;
                thumb_height = src_height;
            }
            
            Bitmap bmp =BitmapUtils.getImageThumbnail(mPath, thumb_width, thumb_height, true);
            Message msg = new Message();
            msg.obj = bmp;
            // Sent as a plain Message; handleMessage reads only obj.
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Scrolls the activity once after a thumbnail has been set, and only when the inherited
     * canToBottom flag allows it.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(bScrollToBottom && canToBottom){
            bScrollToBottom = false;
            mContext.scrollToBottom();
        }
    };
    
    /**
     * 0 sets the gou background and 2 the cha background; 1, used for wait and passing, leaves the
     * background as it is.
     */
    private void changeStateIcon(int state) {
        switch (state) {
        case 0:
            mStateText.setBackgroundResource(R.drawable.gou);
            break;
        case 2:
            mStateText.setBackgroundResource(R.drawable.cha);
            break;
        default:
            break;
        }
    } 
    
}
