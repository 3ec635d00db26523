package com.evsanor.pressreader.android.article

/**
 * Does nothing unless e0() is a DialogWrapperController.
 */
fun BaseController.refreshDialogLayout() {
    (e0() as? DialogWrapperController)?.refreshLayout()
}

fun BaseController.setDialogContentVisible(visible: Boolean) {
    (e0() as? DialogWrapperController)?.setContentVisible(visible)
}
