/*
 * Pull-to-refresh header that shows four icons in a container as the user pulls, then animates
 * them while refreshing. Callers pass the pulled height to setHeadLayoutHeight, which centres the
 * icon container in the revealed strip and turns the height into a progress value that reveals the
 * icons one by one. startRefreshingAnim spins the container and pulses the icons, and
 * stopRefreshingAnim cancels both animators, whose listeners restore the saved rotation and
 * positions. The children are looked up only in onFinishInflate, so the other public methods need
 * the view inflated from a layout that has those ids.
 */
package ej.easyjoy.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ej.easyjoy.easysender.cn.R;

public class PullToRefreshHeadLayout extends FrameLayout{

    private Context mContext = null;
    private int mProgress = 0;
    /**
     * Last height passed to setHeadLayoutHeight: how many pixels at the bottom of this header are
     * currently revealed.
     */
    private int mHeight = 0;

    // 四个拉动图标
    private ImageView mIconTopLeft = null;
    private ImageView mIconTopRight = null;
    private ImageView mIconBottomLeft = null;
    private ImageView mIconBottomRight = null;
    // 图标整体
    private FrameLayout mIconContainer = null;
    /**
     * Both animators are null whenever no refresh animation is running, because stopRefreshingAnim
     * nulls them after cancelling.
     */
    private ValueAnimator mRotateAnimator = null;
    private ValueAnimator mTransAnimator = null;


    public PullToRefreshHeadLayout(Context context) {
        super(context);
        mContext = context;
    }

    public PullToRefreshHeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PullToRefreshHeadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so the lookups cannot run in the constructors.
        initView();
    }

    private void initView() {
        mIconTopLeft = (ImageView) findViewById(R.id.pull_icon1);
        mIconTopRight = (ImageView) findViewById(R.id.pull_icon2);
        mIconBottomLeft = (ImageView) findViewById(R.id.pull_icon3);
        mIconBottomRight = (ImageView) findViewById(R.id.pull_icon4);
        mIconContainer = (FrameLayout) findViewById(R.id.pull_icon_layout);
    }

    public void setHeadLayoutHeight(int height) {
        mHeight = height;
        // yZero is the top edge of the revealed strip. Example: measured height 600, height 200
        // gives yZero 400; a container 80 high is placed at 100 + 400 - 40 = 460, centred in the
        // strip from 400 to 600.
        int yZero = getMeasuredHeight() - mHeight;
        mIconContainer.setY(mHeight / 2 + yZero - mIconContainer.getMeasuredHeight() / 2);
        invalidate();
        final int maxHeight = 400;
        // Progress is a percentage of a 400 px pull, truncated to int: a height of 45 gives 11.25,
        // so 11. Pulls beyond 400 give values over 100, which the thresholds treat like 100.
        int progress = (int)((float)height / (float)maxHeight * 100);
        setPullProgress(progress);
    }

    /**
     * The checks are cumulative and each later block overrides the earlier ones, so the highest
     * threshold passed decides. Icons appear in the order top-left (>10), top-right (>20),
     * bottom-right (>30), bottom-left (>40); progress 35 shows three of them.
     */
    public void setPullProgress(int progress) {
        if(progress <= 10) {
            mIconTopLeft.setVisibility(INVISIBLE);
            mIconTopRight.setVisibility(INVISIBLE);
            mIconBottomLeft.setVisibility(INVISIBLE);
            mIconBottomRight.setVisibility(INVISIBLE);
        }
        if(progress > 10) {
            mIconTopLeft.setVisibility(VISIBLE);
            mIconTopRight.setVisibility(INVISIBLE);
            mIconBottomLeft.setVisibility(INVISIBLE);
            mIconBottomRight.setVisibility(INVISIBLE);
        }
        if(progress > 20) {
            mIconTopLeft.setVisibility(VISIBLE);
            mIconTopRight.setVisibility(VISIBLE);
            mIconBottomLeft.setVisibility(INVISIBLE);
            mIconBottomRight.setVisibility(INVISIBLE);
        }
        if(progress > 30) {
            mIconTopLeft.setVisibility(VISIBLE);
            mIconTopRight.setVisibility(VISIBLE);
            mIconBottomRight.setVisibility(VISIBLE);
            mIconBottomLeft.setVisibility(INVISIBLE);
        }
        if(progress > 40) {
            mIconTopLeft.setVisibility(VISIBLE);
            mIconTopRight.setVisibility(VISIBLE);
            mIconBottomLeft.setVisibility(VISIBLE);
            mIconBottomRight.setVisibility(VISIBLE);
        }
    }

    public void startRefreshingAnim() {
        // Stopping first leaves both animators null, so both are rebuilt below and capture fresh
        // start values.
        stopRefreshingAnim();
        if(mRotateAnimator == null) {
            // Rotation is captured before the spin starts so the end and cancel listeners can put
            // the container back.
            final float srcRotation = mIconContainer.getRotation();
            // The fraction 0..1 maps to 0..360 degrees every 2000 ms at linear speed. With
            // infinite repeat, the animation ends only when it is cancelled.
            mRotateAnimator = ValueAnimator.ofFloat(0, 1);
            mRotateAnimator.setDuration(2000);
            mRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float)valueAnimator.getAnimatedValue();
                    mIconContainer.setRotation(value * 360);
                    mIconContainer.invalidate();
                }
            });
            mRotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mIconContainer.setRotation(srcRotation);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    mIconContainer.setRotation(srcRotation);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            mRotateAnimator.setInterpolator(new LinearInterpolator());
            mRotateAnimator.start();
        }

        if(mTransAnimator == null) {
            // Resting positions are saved before any offset is applied. The update listener adds
            // offsets to these values, and the end and cancel listeners restore them.
            final float topLeftSrcX = mIconTopLeft.getX();
            final float topLeftSrcY = mIconTopLeft.getY();
            final float topRightSrcX = mIconTopRight.getX();
            final float topRightSrcY = mIconTopRight.getY();
            final float bottomLeftSrcX = mIconBottomLeft.getX();
            final float bottomLeftSrcY = mIconBottomLeft.getY();
            final float bottomRightSrcX = mIconBottomRight.getX();
            final float bottomRightSrcY = mIconBottomRight.getY();
            // The offset amplitude is a fifth of the first child's measured width: a 50 px icon
            // moves 0 to 10 px. This needs a measured layout, or the amplitude is 0.
            final int iconWidth = mIconContainer.getChildAt(0).getMeasuredWidth();
            mTransAnimator = ValueAnimator.ofInt(0, iconWidth / 5);
            mTransAnimator.setDuration(500);
            // REVERSE with infinite repeat makes the offset swing out and back every 500 ms,
            // accelerating on each half.
            mTransAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mTransAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mTransAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Every icon moves by the same amount along a diagonal, with signs chosen per
                    // corner: top-left gains x and y, top-right loses x and gains y, bottom-left
                    // gains x and loses y, bottom-right loses both.
                    int value = (int) valueAnimator.getAnimatedValue();
                    mIconTopLeft.setX(topLeftSrcX + value);
                    mIconTopLeft.setY(topLeftSrcY + value);
                    mIconTopRight.setX(topRightSrcX - value);
                    mIconTopRight.setY(topRightSrcY + value);
                    mIconBottomLeft.setX(bottomLeftSrcX + value);
                    mIconBottomLeft.setY(bottomLeftSrcY - value);
                    mIconBottomRight.setX(bottomRightSrcX - value);
                    mIconBottomRight.setY(bottomRightSrcY - value);
                }
            });
            mTransAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Ending and cancelling both snap the icons back to the positions captured at
                    // start.
                    mIconTopLeft.setX(topLeftSrcX);
                    mIconTopLeft.setY(topLeftSrcY);
                    mIconTopRight.setX(topRightSrcX);
                    mIconTopRight.setY(topRightSrcY);
                    mIconBottomLeft.setX(bottomLeftSrcX);
                    mIconBottomLeft.setY(bottomLeftSrcY);
                    mIconBottomRight.setX(bottomRightSrcX);
                    mIconBottomRight.setY(bottomRightSrcY);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    mIconTopLeft.setX(topLeftSrcX);
                    mIconTopLeft.setY(topLeftSrcY);
                    mIconTopRight.setX(topRightSrcX);
                    mIconTopRight.setY(topRightSrcY);
                    mIconBottomLeft.setX(bottomLeftSrcX);
                    mIconBottomLeft.setY(bottomLeftSrcY);
                    mIconBottomRight.setX(bottomRightSrcX);
                    mIconBottomRight.setY(bottomRightSrcY);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            mTransAnimator.setInterpolator(new AccelerateInterpolator());
            mTransAnimator.start();
        }
    }

    public void stopRefreshingAnim() {
        if(mRotateAnimator != null) {
            // Cancel runs the listeners that restore rotation and positions. Nulling the fields
            // lets the next start build new animators.
            mRotateAnimator.cancel();
            mRotateAnimator = null;
        }
        if(mTransAnimator != null) {
            mTransAnimator.cancel();
            mTransAnimator = null;
        }
    }

    /**
     * Hides all four icons, the same state setPullProgress gives for progress of 10 or less.
     */
    public void pullPrepared() {
        mIconTopLeft.setVisibility(INVISIBLE);
        mIconTopRight.setVisibility(INVISIBLE);
        mIconBottomLeft.setVisibility(INVISIBLE);
        mIconBottomRight.setVisibility(INVISIBLE);
    }

    public void pullFinished() {

    }

}
