package com.evsanor.pressreader.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.evsanor.pressreader.android.R

/**
 * Status overlay over a list or screen: a progress while loading, a message with a retry button
 * after a recoverable failure, a plain message otherwise. Gone when the content is shown.
 */
open class LoadingStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val progress: ProgressBar
    private val message: TextView
    val button: Button

    init {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true)
        progress = findViewById(R.id.loading_status_progress)
        message = findViewById(R.id.loading_status_message)
        button = findViewById(R.id.loading_status_button)
    }

    open fun getLayoutId(): Int = R.layout.loading_status_view

    /** The content is there: the status goes away. */
    fun show() {
        visibility = View.GONE
    }

    fun startLoading(loadingMessage: String?) {
        update(true, loadingMessage, false)
    }

    /** A recoverable failure offers the retry button. */
    fun setError(errorMessage: String?, recoverable: Boolean) {
        update(false, errorMessage, recoverable)
    }

    fun showMessage(text: String?) {
        update(false, text, false)
    }

    fun setStatus(text: String?) = showMessage(text)

    private fun update(loading: Boolean, text: String?, retry: Boolean) {
        visibility = View.VISIBLE
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        message.text = text
        message.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        button.visibility = if (retry) View.VISIBLE else View.GONE
    }
}
