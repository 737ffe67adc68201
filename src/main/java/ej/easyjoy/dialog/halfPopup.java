package ej.easyjoy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.RotateAnimView;

public class halfPopup extends BasePopup{
    private RotateAnimView rotateAnimView;
    private View view;


    public halfPopup(Context mContext) {
        super(mContext, -1, -1);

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
