/*
 * Wraps a full-screen PopupWindow as a modal dialog whose content view comes from the subclass.
 * Both constructors build that view through createDialogView and then configure the popup.
 * showDialog dims the host window and centers the popup. dismissDialog or the dismiss listener
 * restores full opacity, and the listener then calls onDismissDialog. The context must be an
 * Activity, because dimming casts it to one.
 */
package ej.easyjoy.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import ej.easyjoy.easysender.cn.R;

import java.util.Date;

/**
 * 
 * @Description 自制对话框的基类
 *
 */

public abstract class BaseDialogBox {
	protected Context context;
	private View view;
	protected Date mDate;
	private PopupWindow popupWindow;

	/**
	 * mDate is assigned before createDialogView runs, so subclasses can read it while building
	 * their view; the one-argument constructor leaves it null.
	 */
	public BaseDialogBox(Context contex, Date date) {
		context = contex;
		mDate = date;
		// createDialogView runs inside this constructor, before subclass field initializers, so
		// subclasses assign their view fields there and must not give those fields initializers,
		// which would overwrite them.
		view = createDialogView(LayoutInflater.from(context));
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.dialog_anim);
		// Covers dismissals that bypass dismissDialog, so the window is always brought back to
		// full opacity before the subclass hook runs.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundAlpha(1f);
				onDismissDialog();
			}
		});
	}
	
	public BaseDialogBox(Context contex) {
		context = contex;
		view = createDialogView(LayoutInflater.from(context));
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.dialog_anim);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundAlpha(1f);
				onDismissDialog();
			}
		});
	}

	public void showDialog() {
		showDialog(0.5f);
	}

	public void showDialog(float bgAlpha) {
		// Repeated calls while already showing leave the dim level and position unchanged.
		if (!popupWindow.isShowing()) {
			setBackgroundAlpha(bgAlpha);
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void dismissDialog() {
		setBackgroundAlpha(1f);
		popupWindow.dismiss();
	}

	protected void setDialogNeedInputMethodMode(boolean isNeed) {
		if (isNeed) {
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		} else {
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		}
	}

	protected void setDialogSoftInputMode(int mode) {
		popupWindow.setSoftInputMode(mode);
	}

	/**
	 * Alpha runs from 0, fully transparent, to 1; the 0.5 from showDialog half-fades the whole
	 * Activity window behind the popup.
	 */
	private void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		lp.alpha = bgAlpha;
		((Activity) context).getWindow().setAttributes(lp);
	}

	protected abstract View createDialogView(LayoutInflater inflater);

	protected abstract void onDismissDialog();
}
