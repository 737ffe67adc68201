/*
 * Passes system window insets to children: fitSystemWindows gives each child the new insets and
 * the stored previous ones. Insettable children take the new insets as they are, and the first
 * other child has its margins shifted by the change.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FitLinearLayout extends LinearLayout {
	private final Rect mInsets;

    public FitLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInsets = new Rect();
    }

    private void setInsets(int index, View child, Rect newInsets, Rect oldInsets) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        if (child instanceof Insettable) {
            ((Insettable) child).setInsets(newInsets);
        } else {
        	// Shifting by the difference keeps repeat calls from piling up: old top 0 and new top
        	// 24 adds 24 to topMargin, and a second call with top 24 adds 0.
        	if (index == 0) {
	            lp.topMargin += newInsets.top - oldInsets.top; 
	            lp.leftMargin += newInsets.left - oldInsets.left;
	            lp.rightMargin += newInsets.right - oldInsets.right;
	            lp.bottomMargin += newInsets.bottom - oldInsets.bottom;
        	}
            System.out.println("insets = " + lp.topMargin + " " + lp.leftMargin + " " + lp.rightMargin + "  " + lp.bottomMargin);
        }

        child.setLayoutParams(lp);
    }

	@Override
	protected boolean fitSystemWindows(Rect insets) {
    	int n = getChildCount();
        for (int i = 0; i < n; i++) {
            final View child = getChildAt(i);
            setInsets(i, child, insets, mInsets);
        }

        // This must run after the loop, since setInsets reads the previous values from this rect.
        mInsets.set(insets);
		return true;
	}
}
