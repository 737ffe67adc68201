package ej.easyjoy.view;

import android.content.Context;

/**
 * A line (the theme's list divider) between list rows.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
