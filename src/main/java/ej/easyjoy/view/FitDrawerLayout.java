/*
 * Applies system window insets to each child. Children implementing Insettable receive the insets
 * directly. Others have their margins shifted by the change since the previous insets, so repeated
 * calls do not stack. The top inset is kept at its largest value seen, e.g. 48 then 0 still
 * applies 48, with a delta of 0.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FitDrawerLayout extends DrawerLayout {
    int mMaxInsetsTop;
    private final Rect mInsets = new Rect();

    public FitDrawerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void setInsets(View view, Rect newInsets, Rect oldInsets) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (view instanceof Insettable) {
            ((Insettable) view).setInsets(newInsets);
        } else {
            marginLayoutParams.topMargin += newInsets.top - oldInsets.top;
            marginLayoutParams.leftMargin += newInsets.left - oldInsets.left;
            marginLayoutParams.rightMargin += newInsets.right - oldInsets.right;
            marginLayoutParams.bottomMargin += newInsets.bottom - oldInsets.bottom;
        }
        view.setLayoutParams(marginLayoutParams);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        int childCount = getChildCount();
        insets.top = Math.max(this.mMaxInsetsTop, insets.top);
        this.mMaxInsetsTop = insets.top;
        for (int i = 0; i < childCount; i++) {
            setInsets(getChildAt(i), insets, this.mInsets);
        }
        // Remembered so the next call shifts margins only by the difference.
        this.mInsets.set(insets);
        // Returning true marks the insets as consumed.
        return true;
    }
}
