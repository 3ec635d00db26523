/*
 * Shows a wrapped BaseController inside a BackPressDialog by hosting it in a child router whose
 * container sits in separately inflated dialog content, while this controller's own view is only a
 * transparent placeholder. onCreateView builds that content and the child router, onAttach creates
 * the dialog once and shows it, onDetach hides it, and onDestroyView dismisses and drops it. Back
 * presses, clicks around the content, dialog dismissal and the wrapped controller leaving an empty
 * backstack all end in finishCancelled. On tablets the content is centered and wrap-sized, and
 * layout changes of the dialog's parent view let a PointCallback controller choose the container
 * size.
 */
package com.evsanor.pressreader.android.article

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.view.RoundedClipHelper
import com.evsanor.pressreader.android.view.RoundedFrameLayout

/**
 * Hosts a controller inside a [BackPressDialog].
 */
class DialogWrapperController : BaseController,
        ControllerChangeHandler.ControllerChangeListener,
        View.OnLayoutChangeListener,
        BackPressDialog.OnBackPressListener {

    /**
     * Set by the constructors, or after restoration taken from the child router's backstack in
     * onCreateView.
     */
    var controller: BaseController? = null
        private set
    /**
     * When true, a click around the content goes through the dialog's back handling instead of
     * finishing at once.
     */
    private var backPressClosesDialog = false
    private lateinit var routerContainer: ViewGroup
    private lateinit var childRouter: Router
    /**
     * Non-null only from showDialog until onDestroyView; ensureDialog uses null to decide whether
     * to build a new dialog.
     */
    private var dialog2: BackPressDialog? = null
    private lateinit var dialogContent: View
    /**
     * Last parent height passed to the PointCallback; updateHeight skips work while it is
     * unchanged, and 0 forces a recompute.
     */
    private var lastHeight = 0
    /**
     * Filled by the PointCallback; x and y become the router container's width and height.
     */
    private val childSize = Point()

    /**
     * Passes null args to the Bundle constructor, then keeps the controller to be set as the child
     * root.
     */
    constructor(controller: BaseController) : this(null) {
        this.controller = controller
    }

    constructor(controller: BaseController, backPressClosesDialog: Boolean) : this(controller) {
        this.backPressClosesDialog = backPressClosesDialog
    }

    /**
     * With this constructor alone, controller stays null until onCreateView reads it back from the
     * child router.
     */
    constructor(args: Bundle?) : super(args)

    override fun getBaseController(): BaseController? = controller

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Transparent placeholder; the visible content is dialogContent, which showDialog puts
        // into the dialog window.
        val itemView = View(container.context)
        itemView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        itemView.setBackgroundColor(0)

        // Inflated without a parent so it can be handed to the dialog's setContentView later.
        dialogContent = inflater.inflate(ResIdsMain.dialog_wrapper_layout, null, false)

        routerContainer = dialogContent.findViewById(ViewIds.viewcontroller_container)
        // Consumes clicks on the container so they do not reach the parent view whose click
        // listener closes the dialog.
        routerContainer.setOnClickListener { ignoreClick(it) }

        childRouter = getChildRouter(routerContainer)
        // A non-empty backstack means the child router was restored, so its root is reused instead
        // of setting the controller as root a second time.
        if (childRouter.backstackSize > 0) {
            controller = childRouter.backstack[0].controller as BaseController?
        } else if (controller != null) {
            childRouter.setRoot(RouterTransaction.with(controller!!))
        }

        // Lets onChangeCompleted notice when the wrapped controller is popped from its router.
        controller?.router?.addChangeListener(this)

        return itemView
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Listeners are cleared before dismiss so dismissing here does not run finishCancelled
        // through onDialogDismiss.
        dialog2?.setOnDismissListener(null)
        dialog2?.setBackPressListener(null)
        dialog2?.dismiss()
        dialog2 = null

        // Cleared so a new view asks the PointCallback for a size from scratch.
        resetChildSize()

        view.removeOnLayoutChangeListener(this)

        controller?.router?.removeChangeListener(this)
        hideKeyboard(view.windowToken)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Hidden, not dismissed, so the next onAttach can show the same dialog again.
        dialog2?.hide()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        getBaseController()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        // On tablets the first pre-draw pass is cancelled: the listener removes itself and returns
        // false, so that one frame is not drawn.
        if (isTablet()) {
            getView()?.let { itemView ->
                itemView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        itemView.viewTreeObserver.removeOnPreDrawListener(this)
                        return false
                    }
                })
            }
        }
    }

    fun refreshLayout() {
        // Clearing lastHeight makes the next layout change call the PointCallback again even if
        // the height is the same.
        resetChildSize()
        dialogContent.requestLayout()
    }

    private fun resetChildSize() {
        childSize.x = 0
        childSize.y = 0
        lastHeight = 0
    }

    private fun showDialog(itemView: View) {
        val dialog = BackPressDialog(itemView.context, StyleIds.dialog_theme)
        val window = dialog.window!!
        val params: FrameLayout.LayoutParams

        if (isTablet()) {
            // Rounded clipping and elevation only from API 21, where View.elevation exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (dialogContent as? RoundedFrameLayout)?.setCornerRadius(itemView.resources.getDimension(DimenIds.dialog_corner_radius), RoundedClipHelper.SizeMode.ABSOLUTE)
                dialogContent.elevation = DisplayUtils.dpToPx(24).toFloat()
            }
            // Tablet content wraps and is centered, sized later by updateHeight; on phones it
            // fills the window and uses the input-method animation.
            params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
        } else {
            params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setWindowAnimations(android.R.style.Animation_InputMethod)
        }

        dialog.setContentView(itemView, params)

        // Parent created by setContentView; it covers the window and gets the outside-click and
        // layout listeners.
        val world = itemView.parent as ViewGroup

        addLayoutListener(world)

        world.setOnClickListener { onWrapperClick(this, dialog, it) }

        // The window is stretched to full screen with an 0.8 dim and a transparent background, so
        // only dialogContent is seen.
        val layoutParams = WindowManager.LayoutParams().apply {
            copyFrom(window.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            dimAmount = 0.8f
        }

        window.attributes = layoutParams
        window.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.setBackPressListener(this)
        dialog2 = dialog
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        ensureDialog()

        dialog2?.show()
        // Set after show, so any later dismissal of the dialog finishes the wrapper.
        dialog2?.setOnDismissListener { onDialogDismiss(this, it) }
    }

    private fun ensureDialog() {
        if (dialog2 == null) {
            showDialog(dialogContent)
        }
    }

    private fun isTablet(): Boolean {
        return DisplayUtils.isTablet()
    }

    override fun onBackPressed2() {
        // Only an explicit false closes; with a null controller the result is null and nothing
        // happens.
        if (controller?.handleBack() == false) {
            finishCancelled()
        }
    }

    private fun updateHeight(view: View) {
        val params = routerContainer.layoutParams
        if (params != null) {
            (controller as? PointCallback)?.let { callback ->
                if (view.height != lastHeight) {
                    lastHeight = view.height
                    callback.onPointSelected(view.height, childSize)

                    if (childSize.y > view.height) {
                        childSize.y = view.height
                    }

                    if (params.height != childSize.y || params.width != childSize.x) {
                        params.height = childSize.y
                        params.width = childSize.x
                        dialogContent.requestLayout()
                    }
                }
            }
        }
    }

    fun addLayoutListener(view: View) {
        // Only tablets track layout, where the content is wrap-sized and needs the PointCallback's
        // size.
        if (isTablet()) {
            view.addOnLayoutChangeListener(this)
        }
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (v != null) {
            updateHeight(v)
        }
    }

    fun setContentVisible(visible: Boolean) {
        dialogContent.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        controller?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}

    override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
        // Finishes only when the wrapped controller is the one leaving and its router is left
        // empty; a null router counts as empty.
        if (from == controller && (controller?.router?.backstackSize ?: 0) == 0) {
            controller?.router?.removeChangeListener(this)
            finishCancelled()
        }
    }

    companion object {
        private fun onWrapperClick(wrapper: DialogWrapperController, dialog: BackPressDialog, it: View?) {
            // Routes the outside click through the dialog's back handling, which this class
            // receives as onBackPressed2.
            if (wrapper.backPressClosesDialog) {
                dialog.onBackPressed()
            } else {
                wrapper.finishCancelled()
            }
        }

        private fun onDialogDismiss(wrapper: DialogWrapperController, di: DialogInterface) {
            wrapper.finishCancelled()
        }

        private fun ignoreClick(it: View?) {
            // prevent pass click to the dialog wrapper
        }
    }
}
