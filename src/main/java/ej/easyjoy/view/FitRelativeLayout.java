/*
 * Same inset handling as the linear variant but for a RelativeLayout. Every non-Insettable child,
 * not just the first, has its left, right and bottom margins shifted by the change from the stored
 * insets, and the stored insets are replaced after the walk.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FitRelativeLayout extends RelativeLayout {
	private final Rect mInsets;

    public FitRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInsets = new Rect();
    }

    private void setInsets(View child, Rect newInsets, Rect oldInsets) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        if (child instanceof Insettable) {
            ((Insettable) child).setInsets(newInsets);
        } else {
        	// The top margin is left alone; a bottom inset going from 0 to 48 adds 48 to
        	// bottomMargin once, and a repeat call adds 0.
        	lp.leftMargin += newInsets.left - oldInsets.left;
        	lp.rightMargin += newInsets.right - oldInsets.right;
            lp.bottomMargin += newInsets.bottom - oldInsets.bottom;
        }

        child.setLayoutParams(lp);
    }

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		Log.i( "aleck", "DetailLayout fitSystemWindows" );
    	int n = getChildCount();
        for (int i = 0; i < n; i++) {
            final View child = getChildAt(i);
            setInsets(child, insets, mInsets);
        }

        mInsets.set(insets);

		return true;
	}
}
