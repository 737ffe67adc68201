// Stand-in for the Tencent ad SDK (com.qq.e): the view of one native ad, a plain empty View.
// The stand-in never loads an ad, so none is ever made; render() and destroy() do nothing.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;

public class NativeExpressADView extends View {
    public NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
    }
}
