/*
 * Full-screen BasePopup showing a rotating image. createDialogView builds the layout and sets the
 * image, setRotateAnim starts it turning, and onDismissDialog stops it.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.RotateAnimView;

public class SupportUsPopup extends BasePopup {
	private RotateAnimView rotateAnimView;
	private View view;

	public SupportUsPopup(Context context) {
		super(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected View createDialogView(Context context, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.popup_support_us,null);
		rotateAnimView = (RotateAnimView) view.findViewById(R.id.support_us_rotate_anim);
		// The rotation starts only through setRotateAnim, not when the view is built.
		rotateAnimView.setImageResource(R.drawable.rotate_anim_img);
		return view;
	}

	@Override
	protected void onDismissDialog() {
		rotateAnimView.stopRotateAnim();
	}
	
	public void setRotateAnim() {
		rotateAnimView.startRotateAnim();
	}
}
