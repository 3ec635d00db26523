/*
 * Sealed search view states, where Refresh carries no data and signals a reset.
 */
package com.evsanor.pressreader.android.search.viewmodel

sealed class ViewState {
    class Refresh : ViewState()
}
