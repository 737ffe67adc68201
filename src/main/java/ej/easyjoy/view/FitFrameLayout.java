/*
 * Applies system window insets to each child: Insettable children receive the whole Rect, while
 * others only get their left, right and bottom margins shifted by the change since the last call.
 * The top margin is left unchanged.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FitFrameLayout extends FrameLayout {
    private final Rect mInsets = new Rect();

    public FitFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void setInsets(View view, Rect newInsets, Rect oldInsets) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (view instanceof Insettable) {
            ((Insettable) view).setInsets(newInsets);
        } else {
            marginLayoutParams.leftMargin += newInsets.left - oldInsets.left;
            marginLayoutParams.rightMargin += newInsets.right - oldInsets.right;
            marginLayoutParams.bottomMargin += newInsets.bottom - oldInsets.bottom;
        }
        view.setLayoutParams(marginLayoutParams);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        Log.i("kestrel", "DetailLayout fitSystemWindows");
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            setInsets(getChildAt(i), insets, this.mInsets);
        }
        // Stored so a later call applies only the difference, e.g. bottom 0 then 96 adds 96 once.
        this.mInsets.set(insets);
        // Returning true consumes the insets.
        return true;
    }
}
