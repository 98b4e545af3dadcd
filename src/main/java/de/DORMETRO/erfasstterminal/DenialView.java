/*
 * LinearLayout that intercepts every touch event, so none reach its child views.
 */
package de.DORMETRO.erfasstterminal;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

class DenialView extends LinearLayout {

	public DenialView(Context context) {
		super(context);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
