/*
 * Hosts a child controller inside a PopupWindow instead of in this controller's own view.
 * onCreateView returns a transparent full-size placeholder, inflates the popup layout and roots a
 * child router in its container. onAttach lazily builds the window and calls showAsDropDown, which
 * the window subclass routes to showPopup. showPopup either places the window beside the anchor
 * (tablet or forced full screen) or covers the whole root at its origin. Dismissing the window, or
 * popping the child off its router, ends this controller through finishCancelled. Popup size goes
 * into the instance state bundle and is read back from it.
 */
package com.evsanor.pressreader.android.article

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.view.ViewUtils
import java.lang.ref.WeakReference

class PopupController(args: Bundle?) : BaseController(args),
    ControllerChangeHandler.ControllerChangeListener {
    /**
     * The child is kept only in a field, not in args. When Conductor recreates the controller
     * through the Bundle constructor, childController starts null and onCreateView recovers it
     * from the restored child backstack.
     */
    constructor(controller: BaseController) : this(null) {
        childController = controller
    }

    private var popupWindow: PopupWindow? = null
    /**
     * Weak so the popup does not keep a detached anchor view alive; once it is collected, onAttach
     * falls back to this controller's own view.
     */
    private var anchorRef: WeakReference<View>? = null
    /**
     * Defaults are 400dp each; they change only through onRestoreInstanceState.
     */
    var popupWidth = DisplayUtils.dpToPx(400)
        private set
    var popupHeight = DisplayUtils.dpToPx(400)
        private set
    private var childController: BaseController? = null

    private lateinit var popupContent: View
    private lateinit var routerContainer: ViewGroup
    private lateinit var childRouter: Router

    /**
     * Base vertical shift used by showAnchored unless the popup would run past the bottom of the
     * screen.
     */
    private var verticalOffset = 0
    private var forceFullScreen = false

    private fun createPopupWindow(view: View) {
        popupWindow = PopupWindow(view.context)
        // Overriding showAsDropDown sends onAttach's call through showPopup, so placement follows
        // the anchored or full-window rules below.
        val newWindow = object : PopupWindow(view.context) {
            override fun showAsDropDown(anchor: View?) {
                showFromDropDown(this@PopupController, anchor)
            }
        }
        newWindow.contentView = view
        // Example: on a tablet with the defaults the window is 400dp by 400dp; a height of 0 (a
        // restored bundle without the key) gives WRAP_CONTENT; on a phone both sides are
        // MATCH_PARENT.
        newWindow.width = if (isFullScreen()) popupWidth else ViewGroup.LayoutParams.MATCH_PARENT
        newWindow.height = if (isFullScreen()) {
            if (popupHeight != 0) {
                popupHeight
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        } else ViewGroup.LayoutParams.MATCH_PARENT
        // Focusable together with a background drawable lets the window take key input and close
        // on an outside touch, which then triggers onDismissed.
        newWindow.isFocusable = true
        newWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow = newWindow
    }

    /**
     * popupContent is lateinit, so this must run after onCreateView.
     */
    private fun ensurePopupWindow() {
        if (popupWindow == null) {
            createPopupWindow(popupContent)
        }
    }

    private fun isFullScreen(): Boolean {
        return forceFullScreen || DisplayUtils.isTablet()
    }

    /**
     * Reached from the window's dismiss listener, so closing the popup also removes this
     * controller.
     */
    private fun onDismissed() {
        super.finishCancelled()
    }

    private fun showPopup(anchor: View?) {
        var f = anchor
        if (f == null) {
            f = view
        }
        // With no anchor and no view there is nothing to position against, so nothing is shown.
        f ?: return

        if (isFullScreen()) {
            showAnchored(f)
        } else {
            showAtCenter(f)
        }
    }

    private fun showAnchored(anchorView: View) {
        popupWindow?.also { popup ->
            val root = anchorView.rootView
            val r = Rect()
            anchorView.getGlobalVisibleRect(r)
            // Example: anchor top 1500px, popup height 600px, screen height 1920px; 2100 exceeds
            // 1920, so yOffset becomes -180 and the popup starts at 1320, replacing verticalOffset
            // rather than adding to it.
            val screenHeight = ViewUtils.getScreenSize().second.toInt()
            val popupHeight = popup.height
            var yOffset = verticalOffset
            // shift the popup up when it would extend below the screen
            if (r.top + popupHeight > screenHeight) yOffset =
                -(r.top + popupHeight - screenHeight)
            // Right-aligns the popup with the anchor: anchor left 800px, width 100px, popup 400px
            // gives x = 500. If that would go below 0 (anchor left 100px gives -200), the popup is
            // left-aligned with the anchor instead.
            var xOffset = -popup.width + anchorView.width
            if (r.left + xOffset < 0) xOffset = 0
            popup.showAtLocation(root, Gravity.NO_GRAVITY, r.left + xOffset, r.top + yOffset)
        }
    }

    /**
     * The window is MATCH_PARENT on both sides in this branch, so offset (0, 0) of the root covers
     * the whole window.
     */
    private fun showAtCenter(anchorView: View) {
        popupWindow?.also { popup ->
            popup.showAtLocation(anchorView.rootView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun setAnchor(anchor: View?) {
        // A null anchor keeps any earlier anchor.
        if (anchor != null) {
            anchorRef = WeakReference(anchor)
        }
    }

    override fun onChangeStarted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler
    ) {
    }

    /**
     * Lets permission and similar callbacks reach the hosted child.
     */
    override fun getBaseController(): BaseController? {
        return childController
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, bundle: Bundle?): View {
        // transparent placeholder view; the content itself is shown in the popup window
        val root = View(container.context)
        root.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        root.setBackgroundColor(Color.TRANSPARENT)

        // Inflated without a parent because it becomes the popup's content, not part of this
        // controller's hierarchy.
        popupContent = inflater.inflate(R.layout.popup_wrapper_layout, null, false)
        routerContainer = popupContent.findViewById(R.id.popup_viewcontroller_container)

        // consume clicks on the container
        routerContainer.setOnClickListener {
            onContainerClick(it)
        }

        // init child router
        childRouter = getChildRouter(routerContainer)
        // After recreation Conductor restores the child backstack, so the child is taken from it.
        // The cast fails if the root is not a BaseController.
        if (childRouter.backstackSize > 0) {
            childController = childRouter.backstack[0].controller as BaseController
        } else {
            childController?.also {
                childRouter.setRoot(RouterTransaction.with(it))
            }
        }

        // Registers for the child router's changes so that popping the child closes the popup (see
        // onChangeCompleted).
        childController?.router?.addChangeListener(this)

        return root
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The listener is cleared first so that a dismissal caused by view destruction does not
        // call finishCancelled.
        popupWindow?.setOnDismissListener(null)
        popupWindow?.dismiss()
        // Nulled so the next onAttach builds a fresh window around the new popupContent.
        popupWindow = null

        childController?.router?.removeChangeListener(this)
        hideKeyboard(view.windowToken)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        getBaseController()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt yields 0 for a missing key, which createPopupWindow turns into WRAP_CONTENT
        // height.
        popupWidth = savedInstanceState.getInt("popupWidth")
        popupHeight = savedInstanceState.getInt("popupHeight")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("popupWidth", popupWidth)
        outState.putInt("popupHeight", popupHeight)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        childController?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        ensurePopupWindow()

        var anchorView = view
        popupWindow?.also { popup ->
            anchorRef?.get()?.also {
                anchorView = it
            }
            // Goes through the overridden showAsDropDown, so this runs showPopup instead of a
            // plain drop-down.
            popup.showAsDropDown(anchorView)
        }
        popupWindow?.setOnDismissListener { onDismissed() }
    }

    override fun onChangeCompleted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler
    ) {
        val childStackSize = childController?.router?.backstackSize ?: 0
        // Fires only when the child itself was the outgoing controller and left its router empty,
        // i.e. the child was popped rather than replaced.
        if (from == childController && childStackSize == 0) {
            childController?.router?.removeChangeListener(this)
            finishCancelled()
        }
    }

    companion object {
        @JvmStatic
        fun showFromDropDown(controller: PopupController, anchor: View?) {
            controller.showPopup(anchor)
        }

        @JvmStatic
        private fun onContainerClick(view: View) {}
    }
}
