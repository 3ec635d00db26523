/*
 * Adapts a Conductor controller's view lifecycle to an androidx Lifecycle. A listener added at
 * construction creates a LifecycleRegistry after each view is created and feeds it ON_START there.
 * It then sends ON_RESUME on attach, ON_PAUSE on detach and ON_DESTROY before the view is
 * destroyed, and then drops the registry so the next view gets a fresh one. The controller is held
 * only weakly, and getLifecycle builds the registry on demand.
 */
package com.evsanor.pressreader.android.article

import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.bluelinelabs.conductor.Controller

import java.lang.ref.WeakReference

class ControllerLifecycle<T>(lifecycleController: T) : LifecycleOwner where T : Controller, T : LifecycleOwner {
    /**
     * Weak, so this object does not keep the controller alive. Once the controller is collected,
     * createLifecycle leaves the registry null.
     */
    private val controllerRef: WeakReference<T>
    private var lifecycleRegistry: LifecycleRegistry? = null

    init {
        controllerRef = WeakReference(lifecycleController)
        lifecycleController.addLifecycleListener(object : Controller.LifecycleListener() {
            override fun preDestroyView(controller: Controller, view: View) {
                if (lifecycleRegistry != null) lifecycleRegistry!!.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                // Nulled after ON_DESTROY, so a later postCreateView or getLifecycle builds a new
                // registry instead of reusing a destroyed one.
                lifecycleRegistry = null
            }

            override fun preDetach(controller: Controller, view: View) {
                if (lifecycleRegistry != null) {
                    lifecycleRegistry!!.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
            }

            override fun postCreateView(controller: Controller, view: View) {
                createLifecycle()
                if (lifecycleRegistry != null) {
                    lifecycleRegistry!!.handleLifecycleEvent(Lifecycle.Event.ON_START)
                }
            }

            override fun postAttach(controller: Controller, view: View) {
                if (lifecycleRegistry != null) {
                    lifecycleRegistry!!.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                }
            }
        })
    }

    override fun getLifecycle(): Lifecycle {
        createLifecycle()
        // Throws if no registry exists and the controller has already been collected.
        return lifecycleRegistry!!
    }

    private fun createLifecycle() {
        if (lifecycleRegistry == null) {
            val origin = controllerRef.get()
            origin?.run {
                lifecycleRegistry = LifecycleRegistry(this)
            }
        }
    }


}
