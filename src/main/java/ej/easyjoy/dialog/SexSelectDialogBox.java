/*
 * Offers two UserSelectItemView choices, man and woman, in a BaseDialogBox and marks the current
 * one. setSex moves the mark and records the choice for isMan. Once setDialogBoxListener has
 * installed handlers, a tap on either item sends that item's text to the listener, marks it and
 * closes the dialog. Tapping the background closes it without a choice.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ej.easyjoy.easysender.cn.R;

public class SexSelectDialogBox extends BaseDialogBox {
	private UserSelectItemView man;
	private UserSelectItemView woman;
	/**
	 * False until setSex or a tap sets it.
	 */
	private boolean isMan;
	private LinearLayout rootMain;
	public SexSelectDialogBox(Context contex) {
		super(contex);
	}

	@Override
	protected View createDialogView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.sex_select_dialog_box, null);
		rootMain = (LinearLayout) view.findViewById(R.id.day_root_main);
		man = (UserSelectItemView) view.findViewById(R.id.user_select_man);
		woman = (UserSelectItemView) view.findViewById(R.id.user_select_woman);
		man.setItemText(context.getResources().getString(R.string.sex_man));
		woman.setItemText(context.getResources().getString(R.string.sex_woman));
		rootMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		return view;
	}

	@Override
	protected void onDismissDialog() {
		
	}
	
	/**
	 * After this exactly one of the two items shows its mark.
	 */
	public void setSex(boolean isMan) {
		this.isMan = isMan;
		if (isMan) {
			man.setItemSelect(true);
			woman.setItemSelect(false);
		} else {
			man.setItemSelect(false);
			woman.setItemSelect(true);
		}
	}
	
	public boolean isMan() {
		return isMan;
	}
	
	public void setDialogBoxListener(final SexSelectClickListener listener) {
		man.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the displayed text rather than a boolean, and runs before the
				// mark moves and the dialog closes.
				listener.getSex(man.getItemText());
				setSex(true);
				dismissDialog();
			}
		});
		woman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.getSex(woman.getItemText());
				setSex(false);
				dismissDialog();
			}
		});
	}

	public interface SexSelectClickListener {
		void getSex(String sex);
	}

}
