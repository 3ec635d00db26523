/*
 * Conductor controller base that returns a result to the hosting activity. setResultAndFinish
 * stores a code and an Intent and then pops the controller. onDestroy posts them to the activity's
 * ActivityResultRouter when the arguments carry a requestForResult code other than -1. The class
 * also owns one progress dialog at a time, a CompositeDisposable cleared with the view, a
 * ViewModelStore and a lazily built ControllerLifecycle. Its alert, error, keyboard and string
 * helpers go through the attached activity or view, and most of them do nothing or return null or
 * 0 when detached.
 */
package com.evsanor.pressreader.android.article

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelStore

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.archlifecycle.LifecycleController

import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.navigation.ScreenNavigator

import io.reactivex.disposables.CompositeDisposable

/**
 * Base for controllers built on the Bundle of arguments passed to LifecycleController; subclasses read
 * requestForResult from those arguments.
 */
abstract class BaseController @JvmOverloads constructor(args: Bundle? = null) : LifecycleController(args) {
    /**
     * This is cleared rather than disposed in onDestroyView. Subscriptions tied to one view end
     * with it, and the container stays usable for the next view.
     */
    protected val disposables = CompositeDisposable()
    private var resultData: Intent? = null
    private var dialog: Dialog? = null
    /**
     * Starts at 0, the value of Activity.RESULT_CANCELED. A controller opened for a result and
     * popped without setResultAndFinish therefore reports cancelled with null data.
     */
    private var resultCode: Int = 0
    /**
     * Built on first access, and ControllerLifecycle registers its listener only then. View events
     * that happen before that access are not seen.
     */
    val lifecycleWrapper: ControllerLifecycle<BaseController> by lazy { ControllerLifecycle(this) }

    private var targetInstanceId: String? = null


    val viewModelStore = ViewModelStore()

    init {
        // onViewInflated is called from this listener's preAttach callback, receiving the controller's
        // view.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun preAttach(controller: Controller, view: View) {
                onViewInflated(view)
            }
        })
    }

    protected override fun onDestroy() {
        // The activity is read before super.onDestroy() runs, and the posted block uses this captured
        // reference.
        val activity = activity
        super.onDestroy()
        if (activity != null) {
            val view = activity.window?.decorView
            if (view != null) {
                // Delivers the pending result to the hosting activity
                view.post {
                    val requestCode = getRequestCode()
                    // -1 is getRequestCode's default and means the controller was not opened for a
                    // result. For example, args with requestForResult=7 deliver (7, resultCode,
                    // resultData).
                    if (requestCode != -1) {
                        if (activity is ActivityResultRouter) {
                            (activity as ActivityResultRouter).onActivityResult2(requestCode, resultCode, resultData)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        disposables.clear()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Null when the key was never saved; it is written back under the same key in onSaveInstanceState.
        targetInstanceId = savedInstanceState.getString(KEY_CUSTOM_TARGET)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CUSTOM_TARGET, targetInstanceId)
    }

    /**
     * Throws IllegalStateException instead of returning null when no activity is attached.
     */
    fun requireActivity(): Activity {
        val activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
        return activity
    }

    open fun onEnter() {

    }

    open fun onConfigChanged(newConfig: Configuration) {}

    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun onReady() {

    }

    fun showAlert(title: String, msg: String, onOkAction: Runnable?) {
        // Returns silently when the activity is null or finishing, or when there is no view, so
        // callers need not check. The alert cannot be cancelled; OK dismisses it and then runs
        // onOkAction.
        if (isActivityGone() || view == null) return
        AlertDialog.Builder(view!!.context).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(getStringRes(R.string.btn_ok)) { dialog, which ->
                    dialog.dismiss()
                    onOkAction?.run()
                }.show()
    }

    protected open fun onViewInflated(view: View) {}


    open fun showProgressDialogWithMessage(
            message: String,
            canCancel: Boolean,
            canCancelOnTouchOutside: Boolean,
            cancelable: Boolean,
            listener: DialogInterface.OnCancelListener?
    ): Dialog {
        // Dismissing any earlier dialog first keeps at most one progress dialog in the dialog
        // field.
        dismissProgressDialog()
        dialog = AppContainer.peekInstance().cacheProvider.createProgressDialog(activity, "", message, false, true, null)
        dialog!!.setCanceledOnTouchOutside(canCancelOnTouchOutside)
        // Cancelling clears the field before the caller's listener runs, so the listener sees no
        // dialog held.
        dialog!!.setOnCancelListener { dialogInterface ->
            dismissProgressDialog()
            listener?.onCancel(dialogInterface)
        }
        dialog!!.show()
        return dialog!!
    }

    open fun showProgressDialog(listener: DialogInterface.OnCancelListener? = null, cancelable: Boolean = true): Dialog? {
        // Returns null with no dialog shown when detached.
        val activity = activity ?: return null
        val message = activity.getString(R.string.dlg_processing)
        // cancelable is passed in the canCancelOnTouchOutside position, so it decides whether a
        // touch outside cancels the dialog.
        return showProgressDialogWithMessage(message, true, cancelable, false, listener)
    }

    /**
     * The screen's title; null when the screen shows none.
     */
    open val title: String?
        get() = null

    fun finishCancelled() {
        setResultAndFinish(Activity.RESULT_CANCELED, null)
    }

    fun setResultAndFinish(result: Int, data: Intent?) {
        // The fields are set before router.popController(this) so the delivery posted in onDestroy
        // reads them.
        resultCode = result
        resultData = data
        router.popController(this)

    }

    /**
     * Can be called when no dialog is showing; in that case it only resets the field.
     */
    open fun dismissProgressDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
        dialog = null
    }

    fun getRequestCode(): Int {
        // Reads requestForResult from the constructor Bundle and returns -1 when the key is
        // absent.
        return args.getInt("requestForResult", -1)
    }

    open fun getControllerArgs(): Any? {
        return args
    }

    fun showErrorById(msg: Int) {
        // Needs an attached activity: getStringRes returns null otherwise, and the !! throws.
        showErrorMessageThen(getStringRes(msg)!!, null)
    }

    fun showErrorMessage(msg: String) {
        showErrorMessageThen(msg, null)
    }

    fun showErrorMessageThen(msg: String, callback: Runnable?) {
        showAlert(getStringRes(R.string.error_title)!!, msg, callback)
    }

    /**
     * Shows the keyboard only when enable is true and a focus view is given. Every other case
     * hides it using the root view's window token; for example, enable=true with a null focus view
     * hides it.
     */
    fun setKeyboardVisible(enable: Boolean, enableFocusOn: View? = null) {
        if (view != null && view!!.context != null) {
            val imm = (view!!.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
            if (enable && enableFocusOn != null) {
                imm.showSoftInput(enableFocusOn, 0)
            } else {
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }
    }

    fun isActivityGone(): Boolean {
        val activity = activity
        // Also true while the activity is finishing, not only when it is detached.
        return activity == null || activity.isFinishing
    }

    val mainHost: BaseActivity
        get() = activity as BaseActivity

    fun getResultReceiver(): ActivityResultRouter {
        return activity as ActivityResultRouter
    }

    open fun getBaseController(): BaseController? {
        return this
    }

    val activityRouter: Router?
        get() = ScreenNavigator.findRouter(activity)

    fun getVerticalPadding(claimedViewId: Int): Int {
        // Sum of the top and bottom padding of the child with that id. For example, padding 8 and
        // 12 gives 20. Returns 0 when there is no view or no such child.
        return view?.findViewById<View>(claimedViewId)?.run {
            paddingBottom + paddingTop
        } ?: 0
    }

    val tabRouter: Router?
        get() = ScreenNavigator.findNestedRouter(activity)

    protected val navBarController: NavigationBarManager
        get() = AppContainer.peekInstance().themeManager

    protected val navigationController: ScreenNavigator
        get() = AppContainer.peekInstance().themeHolder

    fun getStringRes(resourceId: Int): String? {
        return activity?.getString(resourceId)
    }

    fun getFormattedString(resourceId: Int, vararg formatArgs: Any): String? {
        return activity?.getString(resourceId, *formatArgs)
    }

    fun getViewHeight(i: Int): Int {
        return if (view == null) {
            // Returns 0 when there is no view or no child with that id. A child that has not been
            // laid out yet also reports 0.
            0
        } else view!!.findViewById<View>(i)?.height ?: 0
    }

    fun hideKeyboard(windowToken: IBinder?) {
        // A null token is ignored. With no activity, imm is null and nothing happens.
        if (windowToken != null) {
            val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    companion object {

        /**
         * Bundle key under which targetInstanceId is saved and restored.
         */
        private const val KEY_CUSTOM_TARGET = "customTargetInstanceId"
    }
}
