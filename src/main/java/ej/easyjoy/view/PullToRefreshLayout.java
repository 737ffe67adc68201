package ej.easyjoy.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A head (first child, a PullToRefreshHeadLayout) above the content (second child, a RecyclerView).
 * With pull-down enabled and the content at its top, a pull down drags both down and shows the
 * head; let go past REFRESH_HEIGHT, it holds there, the head spins and onRefresh is called until
 * refreshFinish slides it back.
 */
public class PullToRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		boolean canRefresh();

		boolean canOnLoadMore();

		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	// The head moves half as far as the finger.
	private static final float RESISTANCE = 0.5f;
	// The head counts a 400 px pull as progress 100; at 200 px all four icons show. The head view
	// itself may be as tall as this layout (its visible strip is its bottom part), so its height
	// is no measure for this.
	private static final int REFRESH_HEIGHT = 200;

	private PullToRefreshHeadLayout mHeadView;
	private View mContentView;
	private OnRefreshListener mListener;
	private boolean bPullDownEnable = true;
	private boolean bRefreshing = false;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastY;
	private float mPullDist;
	private int mOffset;
	private ValueAnimator mScrollAnimator;

	public PullToRefreshLayout(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHeadView = (PullToRefreshHeadLayout) getChildAt(0);
		mContentView = getChildAt(1);
	}

	public void setPullDownEnable(boolean enable) {
		bPullDownEnable = enable;
	}

	/**
	 * Loading more by a pull up is not offered: pull-up stays off whatever is asked.
	 */
	public void setPullUpEnable(boolean enable) {
	}

	public void setOnPullRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * Ends a running refresh: the head stops spinning and slides back out of view.
	 */
	public void refreshFinish(int result) {
		mHeadView.stopRefreshingAnim();
		if (bRefreshing) {
			bRefreshing = false;
			slideTo(0);
		}
	}

	/**
	 * The head sits just above the top edge and every other child fills from the top; a pull moves
	 * them all down by mOffset (translationY).
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int height = child.getMeasuredHeight();
			int childTop = child == mHeadView ? -height : 0;
			child.layout(0, childTop, child.getMeasuredWidth(), childTop + height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!bPullDownEnable || bRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mDownY;
				if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && !mContentView.canScrollVertically(-1)) {
					startPull(ev.getY());
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!bPullDownEnable || bRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// No child took the press: the pull starts here.
				startPull(ev.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				mPullDist = Math.max(0, mPullDist + (ev.getY() - mLastY) * RESISTANCE);
				mLastY = ev.getY();
				moveTo((int) mPullDist);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mOffset >= REFRESH_HEIGHT && mListener != null && mListener.canRefresh()) {
					bRefreshing = true;
					slideTo(REFRESH_HEIGHT);
					mHeadView.startRefreshingAnim();
					mListener.onRefresh(this);
				} else {
					slideTo(0);
				}
				break;
		}
		return true;
	}

	private void startPull(float y) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		mLastY = y;
		mPullDist = mOffset;
	}

	private void moveTo(int offset) {
		mOffset = offset;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationY(offset);
		}
		mHeadView.setHeadLayoutHeight(offset);
	}

	private void slideTo(int offset) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		mScrollAnimator = ValueAnimator.ofInt(mOffset, offset);
		mScrollAnimator.setDuration(200);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				moveTo((int) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}
}
