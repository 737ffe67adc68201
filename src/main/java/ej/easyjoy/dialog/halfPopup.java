/*
 * A full-screen popup built on BasePopup whose view is inflated from R.layout.half_popup; its
 * rotate-animation setter and dismiss hook do nothing.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.RotateAnimView;

public class halfPopup extends BasePopup{
    private RotateAnimView rotateAnimView;
    private View view;


    public halfPopup(Context context) {
        super(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    }

    @Override
    protected View createDialogView(Context context, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.half_popup, null);
        return view;
    }

    public void setRotateAnim() {

    }
    @Override
    protected void onDismissDialog() {
    }
}
