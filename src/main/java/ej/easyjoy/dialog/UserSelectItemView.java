/*
 * LinearLayout holding one row of the user_select_item layout, with a text label and a mark image
 * whose visibility shows whether the row is chosen. SexSelectDialogBox uses two of these, setting
 * their text with setItemText and toggling the mark with setItemSelect.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

public class UserSelectItemView extends LinearLayout {
	private TextView textView;
	private ImageView imageView;
	private Context context;
	private View view;

	public UserSelectItemView(Context context) {
		this(context, null);
	}
	
	public UserSelectItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		// Passing this as root attaches the inflated row inside this layout, so the returned view
		// is this layout itself.
		view = LayoutInflater.from(context).inflate(R.layout.user_select_item, this);
		textView = (TextView) view.findViewById(R.id.user_select_name);
		imageView = (ImageView) view.findViewById(R.id.user_select_image);
	}
	
	public void setItemText(String text) {
		textView.setText(text);
	}
	
	public String getItemText() {
		return textView.getText().toString();
	}
	
	public void setItemSelect(boolean isSelect) {
		if (isSelect) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the image's space, so the label does not shift when the mark is
			// hidden.
			imageView.setVisibility(View.INVISIBLE);
		}
	}

}
