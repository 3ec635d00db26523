/*
 * Pops every PopupController from this router's backstack, collecting matches first and popping
 * them in a second pass.
 */
package com.evsanor.pressreader.android.article

import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

fun Router.removeArticleScreens() {
	val backstack = this.backstack
	val toBeRemoved = mutableListOf<RouterTransaction>()
	for (transaction in backstack) {
		if (transaction.controller is PopupController) {
			toBeRemoved += transaction
		}
	}
	for (c in toBeRemoved) {
		popController(c.controller)
	}
}
