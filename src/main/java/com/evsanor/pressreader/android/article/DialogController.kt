/*
 * Extension functions that forward a dialog layout refresh and content visibility to a wrapping
 * DialogWrapperController parent.
 */
@file:JvmName("DialogControllerKt")

package com.evsanor.pressreader.android.article

/**
 * Does nothing unless parentController is a DialogWrapperController.
 */
fun BaseController.refreshDialogLayout() {
    (parentController as? DialogWrapperController)?.refreshLayout()
}

/**
 * Follows the same rule: a missing parent or a parent of another type makes this do nothing.
 */
fun BaseController.setDialogContentVisible(visible: Boolean) {
    (parentController as? DialogWrapperController)?.setContentVisible(visible)
}
