/*
 * An image view that spins its content with the loading_anim resource. startRotateAnim loads and
 * starts a fresh animation, and stopRotateAnim cancels the last one started, or does nothing if
 * none was.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ej.easyjoy.easysender.cn.R;

public class RotateAnimView extends AppCompatImageView {
    private Animation animation;
    private Context context;

    public RotateAnimView(Context context) {
        super(context);
        this.context = context;
    }

    public RotateAnimView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    public void startRotateAnim() {
        // The animation is reloaded on each call, so the field always holds the one last started.
        animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        startAnimation(animation);
    }

    public void stopRotateAnim() {
        if (animation != null) {
            animation.cancel();
        }
    }
}
