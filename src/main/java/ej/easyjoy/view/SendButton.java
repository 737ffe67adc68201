/*
 * A floating send button: a main button that fans two child buttons (image and file) out in a
 * column when tapped, collapses them on a second tap, and can be dragged anywhere inside its
 * layout. Dragging is split between onInterceptTouchEvent, which decides when a press on the main
 * button has become a drag, and onTouchEvent, which moves all three buttons by shifting their
 * right and bottom margins. show and hide start a Timer whose ticks go through mHandler, which
 * steps the child margins toward their targets; mAutoTimer being non-null marks an animation in
 * progress. Sizes are measured in posted runnables after the first layout. Tapping a child opens
 * BrowserActivity for a result, which the hosting Activity must hand to onActivityResult so the
 * chosen paths reach ChooseUserActivity.
 */
package ej.easyjoy.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import ej.easyjoy.easysender.Analytics;
import ej.easyjoy.easysender.BrowserActivity;
import ej.easyjoy.easysender.ChooseUserActivity;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.cn.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SendButton extends FrameLayout implements View.OnClickListener{

    private int mClickHeight;
    private int mClickWidth;
    private int mImageHeight;
    private int mRootWidth;
    private int mRootHeight;
    /**
     * Gap between stacked buttons. It is multiplied by Tools.getScale in init, but starting from 0
     * it stays 0.
     */
    private int SPER = 0; //按钮间距
    private int DEGREES = 180;
    private int mItemRightMargin;
    private int mItemBottomMargin;

    private float FILEBTN_MAX = 1;
    private float IMAGEBTN_MAX = 2;

    //按钮展开时移动的距离
    private int mfilebtnDist;
    /**
     * How far the image button travels when opening. It goes farther than the file button by SPER
     * plus its own height, so it stops just above the file button.
     */
    private int mImageBtnDist;

    /**
     * Each animation tick moves a child by 1/TIME_MAX of its distance, so a full open or close
     * takes about ten 10 ms ticks.
     */
    private float TIME_MAX = 10.0f;

    private ElasticImageView mClickBtn;
    private ElasticImageView mImageBtn;
    private ElasticImageView mFileBtn;


    /**
     * Pointer position at the previous move event, used to work out each drag step.
     */
    private int mLastX;
    private int mLastY;
    private boolean bInDrag; //是否正在拖动
    public void setMoveEnable(boolean bMoveEnable) {
        this.bMoveEnable = bMoveEnable;
    }

    private boolean bMoveEnable; //是否允许拖动
    private int mPressDownX;
    private int mPressDownY;
    /**
     * Set once a press on the main button has moved past MOVE_DIST. From then on this layout takes
     * the gesture away from its children.
     */
    private boolean bIntercept;

    /**
     * Drag threshold in raw pixels, measured from the press-down point.
     */
    private float MOVE_DIST = 15;

    /**
     * Changes only when an animation finishes (or in fastHide), not when it starts.
     */
    private boolean bOpen;


    private Activity mContext;
    /**
     * Non-null while an open or close animation runs. show and hide do nothing while it is set, so
     * taps made during an animation are dropped.
     */
    private Timer mAutoTimer;

    //动画状态向量
    private int bDirUp ;  //+1递增，-1递减

    //当前的滚动按钮Margin
    private int mCurFileBmargin;
    /**
     * Resting (collapsed) bottom margin of the image button. Open and close targets are measured
     * from it, and dragging shifts it.
     */
    private int mCurImgBmargin;

    /**
     * The context is cast to Activity, so building this view from any other context throws
     * ClassCastException.
     */
    public SendButton(Context context) {
        super(context);
        mContext = (Activity) context;
        init();
    }

    /**
     * Same as the one-argument constructor, used when the view is inflated from XML.
     */
    public SendButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = (Activity) context;
        init();
    }

    /**
     * Gets moves only after onInterceptTouchEvent has started a drag. A drag step is last position
     * minus current position because margins count from the right and bottom edges: moving the
     * finger 5 px right gives detalX = -5, which shrinks rightMargin and moves the button right.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("easySender","hello world onTouchEvent");
        boolean ret = false;
        if(bInDrag && bMoveEnable){
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:

                    break;
                case MotionEvent.ACTION_MOVE:

                    if(event.getX() - mPressDownX >= MOVE_DIST || event.getY() - mPressDownY >= MOVE_DIST){
                        if(!bIntercept)
                            bIntercept = true;
                    }

                    int detalX = mLastX - (int)event.getX();
                    int detalY = mLastY - (int)event.getY();
                    Point detal = calulateDetal(detalX,detalY);
                    Log.i("easySender", "calulateDetal detal: " + detal.x + "," + detal.y);
                    // All three buttons move by the same clamped step, so the children keep their
                    // offsets from the main button.
                    resetPostion(mClickBtn,detal.x,detal.y);
                    resetPostion(mImageBtn,detal.x,detal.y);
                    resetPostion(mFileBtn,detal.x,detal.y);

                    requestLayout();

                    mLastX = (int)event.getX();
                    mLastY = (int)event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // While dragging, every event is consumed here. Otherwise FrameLayout's default
            // handling applies.
            ret = true;
        }else {
            ret = super.onTouchEvent(event);
        }

        return ret;
    }

    /**
     * DOWN clears both flags and starts a possible drag only inside the main button. MOVE
     * intercepts once the pointer has moved 15 px on either axis. Returning true sends later
     * events to onTouchEvent and cancels the child's gesture, so the main button's click does not
     * fire after a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.i("easySender", "sendButton onInterceptTouchEvent: " + bIntercept + "," + bInDrag);
        boolean ret = false;
        if (!bMoveEnable) {
            ret = super.onInterceptTouchEvent(ev);
            return ret;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bIntercept = false;
                bInDrag = false;
                if(isInTouch(ev)){
                    mPressDownX = (int)ev.getX();
                    mPressDownY = (int)ev.getY();
                    bInDrag = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //点击到了按钮中心区域
                if(!bIntercept && bInDrag){
                    // The last position is updated on every move before interception, so the first
                    // step in onTouchEvent is measured from the latest point and the buttons do
                    // not jump.
                    mLastX = (int)ev.getX();
                    mLastY = (int)ev.getY();

                    if (Math.abs(ev.getX() - mPressDownX) >= MOVE_DIST || Math.abs(ev.getY() - mPressDownY) >= MOVE_DIST) {
                        bIntercept = true;
                        Log.i("easySender", "hello world actioncancel2 : " + bIntercept + "," + bInDrag);
                        // Children snap back under the main button without animation before they
                        // are dragged along with it.
                        fastHide();
                    }

                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        ret = bIntercept ? bIntercept : super.onInterceptTouchEvent(ev);

        return ret;
    }

    //限制拖动偏移量，使按钮不超出父布局
    private Point calulateDetal(int detalX,int detalY){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mClickBtn.getLayoutParams();

        if(lp.rightMargin + detalX <= 0)
            detalX = - lp.rightMargin;
        if(lp.rightMargin + detalX + mClickWidth >= mRootWidth)
            detalX = mRootWidth- lp.rightMargin - mClickWidth;

        if(lp.bottomMargin + detalY <= 0)
            detalY = - lp.bottomMargin;
        if(lp.bottomMargin + detalY + mClickHeight >= mRootHeight)
            detalY = mRootHeight - lp.bottomMargin - mClickHeight;

        Point p = new Point(detalX,detalY);
        return p;
    }

    public View getContentView(){
        return mImageBtn;
    }

    public int getContentHeight(){
        // Heights of the three buttons plus two gaps.
        return mClickBtn.getHeight()+ mImageBtn.getHeight() + mFileBtn.getHeight()+ SPER*2;
    }

    /**
     * Right margin of the inflated R.id.layout view within this layout.
     */
    public int getRootRightMargin () {
        FrameLayout.LayoutParams lp = ( FrameLayout.LayoutParams)findViewById(R.id.layout).getLayoutParams();
        return lp.rightMargin;
    }

    public int getContentWidth(){
        return mClickWidth;
    }

    /**
     * Moves a view by the drag step. For a child button it also updates the matching resting
     * margin, so the next show or hide animates from the new place.
     */
    private void resetPostion(final View view,int detalX,int detalY){
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
        lp.rightMargin += detalX;
        lp.bottomMargin += detalY;


        if(view == mFileBtn)
            mCurFileBmargin = lp.bottomMargin;
        else if(view ==mImageBtn)
            mCurImgBmargin = lp.bottomMargin;

        view.setLayoutParams(lp);

    }

    /**
     * Hit test against the main button's bounds, edges included. Both the event and getX/getY are
     * in this layout's coordinates.
     */
    boolean isInTouch(MotionEvent ev){
        if(ev.getX() >= mClickBtn.getX() && ev.getX() <= mClickBtn.getX() + mClickBtn.getWidth()
                && ev.getY() >= mClickBtn.getY() && ev.getY() <= mClickBtn.getY() + mClickBtn.getHeight()
                )
            return true;
        return false;
    }

    /**
     * Inflates the three buttons, hides the two children, measures them after layout and wires up
     * the clicks.
     */
    private void init() {
        ViewConfiguration.get(mContext);
        bOpen = false;
        LayoutInflater.from(mContext).inflate(R.layout.send_button, this);

        mClickBtn = (ElasticImageView) findViewById(R.id.clickBtn);
        mImageBtn = (ElasticImageView) findViewById(R.id.sendImg);
        mFileBtn = (ElasticImageView) findViewById(R.id.sendFile);
        // Children stay invisible until an open animation starts.
        mImageBtn.setAlpha(0);
        mFileBtn.setAlpha(0);

        // Sizes are zero until the first layout pass, so measuring is posted. The nested post on
        // mImageBtn waits for the child as well. Until both have run, distances and root bounds
        // are 0.
        post(new Runnable() {
            @Override
            public void run() {
                mClickHeight = mClickBtn.getHeight();
                mClickWidth = mClickBtn.getWidth();

                mImageBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageHeight = mImageBtn.getHeight();
                        SPER *= Tools.getScale(mContext);

                        // Centers the children inside the main button. With a main button 60 wide
                        // and a child 40 wide, the offset is 10.
                        mItemRightMargin = (mClickBtn.getWidth() - mImageBtn.getWidth())/2;
                        mItemBottomMargin = (mClickBtn.getHeight() - mImageBtn.getHeight())/2;

                        // With a main height of 60, a child height of 40 (offset 10) and SPER 0:
                        // the file distance is 50, so the file child's bottom goes from 10 to 60,
                        // the top of the main button. The image distance is 50 + 0 + 40 = 90,
                        // which puts its bottom at 100, the top of the file child.
                        mfilebtnDist = mClickHeight - mItemBottomMargin + SPER;
                        mImageBtnDist = mfilebtnDist + SPER + mImageBtn.getHeight();

                        // Must run after the offsets above are computed, because it adds them to
                        // the children's margins.
                        resetItemPos();

                        // Root size sets the drag limits in calulateDetal and the opening
                        // direction in show.
                        mRootWidth =  findViewById(R.id.layout).getWidth();
                        mRootHeight =  findViewById(R.id.layout).getHeight();

                        requestLayout();

                    }
                });

            }
        });


        // Toggles between open and closed. Because bOpen flips only when an animation ends, and
        // show and hide ignore calls while one runs, fast double taps do not stack animations.
        mClickBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(bOpen){
                    hide();
                }else {
                    show();
                }
            }
        });

        mImageBtn.setOnClickListener(this);
        mFileBtn.setOnClickListener(this);
    }


    /**
     * Opens upward if the image button's open top (resting margin + distance + height) stays below
     * the root height. Otherwise it opens downward. The direction is kept in bDirUp so hide can
     * retrace it. The TimerTask runs on a timer thread, so it only sends a message and the margin
     * changes happen on mHandler's thread.
     */
    public void show() {

        if (mAutoTimer == null) {
            if((mImageBtnDist + mCurImgBmargin + mImageBtn.getHeight() < mRootHeight)){
                bDirUp = 1;
            }else {
                bDirUp = -1;
            }

            mAutoTimer = new Timer();
            mAutoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }, 10, 10);
        }


    }

    /**
     * Collapses along the direction the last show chose.
     */
    public void hide() {

        if (mAutoTimer == null) {
            mAutoTimer = new Timer();
            mAutoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }, 10, 10);
        }

    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built this view. Message 0 steps the children open and any other message steps them
     * closed. Targets are recomputed on each tick from the resting margins plus or minus the
     * travel distances.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int filebtnMax = mCurFileBmargin + mfilebtnDist;
            int filebtnMin = mCurFileBmargin - mfilebtnDist;
            int imageBtnMax = mCurImgBmargin + mImageBtnDist;
            int imageBtnMin = mCurImgBmargin - mImageBtnDist;

            if (msg.what == 0) { //需要展开

                // Children become visible before the first step moves them.
                mImageBtn.setAlpha(255);
                mFileBtn.setAlpha(255);

                if(bDirUp == 1){
                    FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams) mImageBtn.getLayoutParams();
                    // The float step is cut to an int by the compound assignment. With a distance
                    // of 125, each tick adds 12, and the clamp below caps the eleventh tick's 132
                    // at exactly 125.
                    img_lp.bottomMargin += mImageBtnDist / TIME_MAX;
                    img_lp.bottomMargin = img_lp.bottomMargin > imageBtnMax ? imageBtnMax : img_lp.bottomMargin;
                    mImageBtn.setLayoutParams(img_lp);


                    FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams) mFileBtn.getLayoutParams();
                    file_lp.bottomMargin += mfilebtnDist / TIME_MAX;
                    file_lp.bottomMargin = file_lp.bottomMargin > filebtnMax ? filebtnMax : file_lp.bottomMargin; //靠近最终状态
                    mFileBtn.setLayoutParams(file_lp);

                    // The timer stops and the state flips only once both children have reached
                    // their targets.
                    if (file_lp.bottomMargin >= filebtnMax && img_lp.bottomMargin >= imageBtnMax) {
                        if (mAutoTimer != null) {
                            mAutoTimer.cancel();
                            mAutoTimer = null;
                            bOpen = true;

                        }
                        Log.i("easySender", "jjjj3 = " + img_lp.bottomMargin);
                        Log.i("easySender", "jjjj4 = " + file_lp.bottomMargin);
                    }
                }else if(bDirUp == -1){ //上方超出屏幕,展开时朝下
                    FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams) mImageBtn.getLayoutParams();
                    img_lp.bottomMargin -= mImageBtnDist / TIME_MAX;
                    img_lp.bottomMargin = img_lp.bottomMargin < imageBtnMin ? imageBtnMin : img_lp.bottomMargin;
                    mImageBtn.setLayoutParams(img_lp);


                    FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams) mFileBtn.getLayoutParams();
                    file_lp.bottomMargin -= mfilebtnDist / TIME_MAX;
                    file_lp.bottomMargin = file_lp.bottomMargin < filebtnMin ? filebtnMin : file_lp.bottomMargin; //靠近最终状态
                    mFileBtn.setLayoutParams(file_lp);

                    if (file_lp.bottomMargin <= filebtnMin && img_lp.bottomMargin <= imageBtnMin) {
                        if (mAutoTimer != null) {
                            mAutoTimer.cancel();
                            mAutoTimer = null;
                            bOpen = true;
                        }
                    }
                }
                
            }
            else { //需要收拢
                
                // Reverse of an upward open. Margins shrink back to the resting values, and the
                // children are hidden again only once both have arrived.
                if(bDirUp == 1){ //正常向上开，向下收起
                    FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams) mImageBtn.getLayoutParams();
                    img_lp.bottomMargin -= mImageBtnDist / TIME_MAX;
                    img_lp.bottomMargin = img_lp.bottomMargin < mCurImgBmargin ? mCurImgBmargin : img_lp.bottomMargin;
                    mImageBtn.setLayoutParams(img_lp);


                    FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams) mFileBtn.getLayoutParams();
                    file_lp.bottomMargin -= mfilebtnDist / TIME_MAX;
                    file_lp.bottomMargin = file_lp.bottomMargin < mCurFileBmargin ? mCurFileBmargin : file_lp.bottomMargin;
                    mFileBtn.setLayoutParams(file_lp);

                    requestLayout();
                    if (file_lp.bottomMargin <= mCurFileBmargin && img_lp.bottomMargin <= mCurImgBmargin) {
                        if (mAutoTimer != null) {
                            mAutoTimer.cancel();
                            mAutoTimer = null;
                            bOpen = false;
                            mFileBtn.setAlpha(0);
                            mImageBtn.setAlpha(0);
                        }

                    }
                }else if(bDirUp == -1){ //向上方超出屏幕开，向上收

                    // Reverse of a downward open. Margins grow back up to the resting values.
                    FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams) mImageBtn.getLayoutParams();
                    img_lp.bottomMargin += mImageBtnDist / TIME_MAX;
                    img_lp.bottomMargin = img_lp.bottomMargin > mCurImgBmargin ? mCurImgBmargin : img_lp.bottomMargin;
                    mImageBtn.setLayoutParams(img_lp);


                    FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams) mFileBtn.getLayoutParams();
                    file_lp.bottomMargin += mfilebtnDist / TIME_MAX;
                    file_lp.bottomMargin = file_lp.bottomMargin > mCurFileBmargin ? mCurFileBmargin : file_lp.bottomMargin;
                    mFileBtn.setLayoutParams(file_lp);

                    requestLayout();
                    if (file_lp.bottomMargin >= mCurFileBmargin && img_lp.bottomMargin >= mCurImgBmargin) {
                        if (mAutoTimer != null) {
                            mAutoTimer.cancel();
                            mAutoTimer = null;
                            bOpen = false;
                            mFileBtn.setAlpha(0);
                            mImageBtn.setAlpha(0);

                        }
                    }
                }
                
                

               
            }
            
            

        }
    };


    /**
     * Adds the centering offsets to the children's layout margins and records the resting bottom
     * margins used as animation origins.
     */
    private void resetItemPos(){
        FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams) mImageBtn.getLayoutParams();
        img_lp.rightMargin += mItemRightMargin;
        img_lp.bottomMargin += mItemBottomMargin;
        mImageBtn.setLayoutParams(img_lp);

        FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams) mFileBtn.getLayoutParams();
        file_lp.rightMargin += mItemRightMargin;
        file_lp.bottomMargin += mItemBottomMargin;
        mFileBtn.setLayoutParams(file_lp);

        mCurFileBmargin = mCurImgBmargin = mItemBottomMargin;
    }

    /**
     * Puts the children back under the main button at once, using the main button's current
     * margins plus the centering offsets. It does not touch the timer.
     */
    private void fastHide() {
        FrameLayout.LayoutParams click_lp = (FrameLayout.LayoutParams) mClickBtn.getLayoutParams();
        FrameLayout.LayoutParams img_lp = (FrameLayout.LayoutParams) mImageBtn.getLayoutParams();
        img_lp.bottomMargin = click_lp.bottomMargin + mItemBottomMargin;
        img_lp.rightMargin = click_lp.rightMargin + mItemRightMargin;
        mImageBtn.setLayoutParams(img_lp);

        FrameLayout.LayoutParams file_lp = (FrameLayout.LayoutParams) mFileBtn.getLayoutParams();
        file_lp.bottomMargin = click_lp.bottomMargin + mItemBottomMargin;
        file_lp.rightMargin = click_lp.rightMargin + mItemRightMargin;
        mFileBtn.setLayoutParams(file_lp);

        bOpen = false;
    }

    public boolean isOpen(){
        return bOpen;
    }

    /**
     * Opens the file browser at the SD card root for the given file type. The result comes back
     * with REQUEST_CODE_CHOOSE_FILE.
     */
    public void showExplore(int type,String rootname) {

        Intent it = new Intent(mContext, BrowserActivity.class);
        it.putExtra("fileType",type);
        it.putExtra("path", Tools.getSDCardPath());
        it.putExtra("rootName",mContext.getString(R.string.ftp_choose_1));

        mContext.startActivityForResult(it,Constant.REQUEST_CODE_CHOOSE_FILE);

    }

    /**
     * Handles taps on either child. If any permission is missing, it only requests them and
     * returns, so the user has to tap again after granting. Otherwise it opens the matching
     * browser and then closes the menu.
     */
    @Override
    public void onClick(View view) {
        if (!checkSomePermission()){ //申请权限
            ActivityCompat.requestPermissions(mContext, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE }, 1);
            return;
        }
        if(view == mImageBtn){
            Analytics.logEvent(mContext, "send pictures");
            showExplore(Constant.FILE_TYPE_IMG, mContext.getResources().getString(R.string.sel_pic));
        }else if(view == mFileBtn){
            Analytics.logEvent(mContext, "send other files");
            showExplore(Constant.FILE_TYPE_ALL,mContext.getResources().getString(R.string.all_files));
        }

        hide();
    }

    /**
     * Below Android M, permissions are granted at install time, so this returns true there.
     */
    public boolean checkSomePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int hasReadStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
            final int hasWriteStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final int hasReadPhoneState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            if (hasReadStorage != PackageManager.PERMISSION_GRANTED || hasWriteStorage != PackageManager.PERMISSION_GRANTED || hasReadPhoneState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * View has no onActivityResult of its own, so the hosting Activity must call this method
     * itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePicChoose(requestCode, resultCode, data);
    }

    /**
     * Expects the browser's chosen paths as a "data" string list. It turns them into an array and
     * starts ChooseUserActivity with them.
     */
    private void handlePicChoose(int requestCode, int resultCode, Intent data) {
        if(requestCode == Constant.REQUEST_CODE_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data != null){
            if(data != null){
                ArrayList<String> ss = data.getStringArrayListExtra("data");
                String[] path = new String[ss.size()];
                ss.toArray(path);

                Intent it = new Intent(mContext, ChooseUserActivity.class);
                it.putExtra("path",path);
                it.putExtra("fromMain",true);
                mContext.startActivity(it);
            }
        }
    }

}
