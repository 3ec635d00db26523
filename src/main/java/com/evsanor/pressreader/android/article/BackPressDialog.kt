/*
 * A Dialog whose back press never dismisses it by default. The press goes only to the registered
 * listener, if one is set.
 */
package com.evsanor.pressreader.android.article

import android.app.Dialog
import android.content.Context

internal class BackPressDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    /**
     * When this is null, back presses are dropped, because onBackPressed never calls super.
     */
    private var backPressListener: OnBackPressListener? = null

    fun setBackPressListener(backPressListener: OnBackPressListener?) {
        this.backPressListener = backPressListener
    }

    override fun onBackPressed() {
        if (backPressListener != null) {
            backPressListener!!.onBackPressed2()
        }
    }

    interface OnBackPressListener {
        fun onBackPressed2()
    }
}
