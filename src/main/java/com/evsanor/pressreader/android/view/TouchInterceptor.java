/*
 * Single-method hook that receives a motion event and returns a boolean verdict on it.
 */
package com.evsanor.pressreader.android.view;

import android.view.MotionEvent;

public interface TouchInterceptor {

    boolean intercept(MotionEvent event);
}
