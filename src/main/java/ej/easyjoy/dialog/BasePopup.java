package ej.easyjoy.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

/**
 * Base of the popups: like BaseDialogBox, but a popup of the given width and height shown over
 * the activity's window.
 */
public abstract class BasePopup {
	protected Context mContext;
	private View mView;
	private PopupWindow mPopupWindow;

	/**
	 * createDialogView runs here, inside the base constructor, before any subclass field
	 * initializers.
	 */
	public BasePopup(Context context, int width, int height) {
		mContext = context;
		mView = createDialogView(context, LayoutInflater.from(context));
		mPopupWindow = new PopupWindow(mView, width, height, false);
		mPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				onDismissDialog();
			}
		});
	}

	public void setOutsideTouchable(boolean touchable) {
		mPopupWindow.setOutsideTouchable(touchable);
	}

	/**
	 * A focusable popup takes the back key and dismisses itself on it.
	 */
	public void setBackBtnDismiss() {
		mPopupWindow.setFocusable(true);
	}

	/**
	 * A touch outside the popup, or on its own view where no child takes it, dismisses it.
	 */
	public void setOutSideDismiss() {
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismissDialog();
				}
				return true;
			}
		});
	}

	/**
	 * context must be an Activity: the popup is shown on its window. A call while showing changes
	 * nothing.
	 */
	public void showDialog() {
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	public void dismissDialog() {
		mPopupWindow.dismiss();
	}

	protected abstract View createDialogView(Context context, LayoutInflater inflater);

	protected abstract void onDismissDialog();
}
