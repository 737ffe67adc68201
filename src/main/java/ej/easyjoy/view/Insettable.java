/*
 * Lets a child take system window insets instead of margin shifts.
 */
package ej.easyjoy.view;

import android.graphics.Rect;

public interface Insettable {
    void setInsets(Rect insets);
}
