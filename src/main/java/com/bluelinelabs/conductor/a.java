/*
 * Router bound to a LifecycleHandler, which is a Fragment because it is assigned to one in u, and
 * to the container view held in the inherited field h. State saving and restoring first run the
 * superclass step and then pass the same Bundle to j. Activity lookup, child routers and activity
 * starts or cancels are all delegated to the handler, so these need i0 to have been called first.
 */
package com.bluelinelabs.conductor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.internal.LifecycleHandler;

import java.util.List;

public class a extends Router {

    private final com.bluelinelabs.conductor.internal.f_2 j = new com.bluelinelabs.conductor.internal.f_2();
    private LifecycleHandler i;

    @Override
    public void B() {
        super.B();
    }

    @Override
    public void Y(Bundle bundle) {
        super.Y(bundle);
        j.b(bundle);
    }

    @Override
    public void Z(Bundle bundle) {
        super.Z(bundle);
        j.c(bundle);
    }

    @Override
    List<Router> o() {
        return i.l();
    }

    @Override
    com.bluelinelabs.conductor.internal.f_2 p() {
        return j;
    }

    @Override
    void d0(String activity, Intent intent, int i) {
        this.i.t(activity, intent, i);
    }

    @Override
    void g0(String activity) {
        i.u(activity);
    }

    @Override
    public Activity h() {
        // Returns null until a handler is bound, or after v cleared it.
        return i != null ? i.d() : null;
    }

    public final void i0(LifecycleHandler lifecycleHandler, ViewGroup viewGroup) {
        // Nothing happens when both the handler and the container are unchanged; otherwise the old
        // container goes to X and the new one to b, each only if it is an e_2.e_3, and then the
        // fields are replaced before h0 runs.
        if(this.i != lifecycleHandler || this.h != viewGroup) {
            if(this.h != null && this.h instanceof e_2.e_3) {
                this.X((e_2.e_3)this.h);
            }

            if(viewGroup instanceof e_2.e_3) {
                this.b((e_2.e_3)viewGroup);
            }
            this.i = lifecycleHandler;
            this.h = viewGroup;
            h0();
        }
    }

    @Override
    public final void u() {
        Fragment fragment = this.i;
        // Skipped when no handler is bound or its fragment manager is null, that is, when it is
        // not attached.
        if(fragment != null && fragment.getFragmentManager() != null) {
            this.i.getFragmentManager().invalidateOptionsMenu();
        }
    }

    @Override
    public void v(Activity activity, boolean isChangingConfigurations) {
        super.v(activity, isChangingConfigurations);
        // A configuration change keeps the handler so the router can rebind across the recreated
        // activity.
        if(!isChangingConfigurations) {
            this.i = null;
        }
    }

    @Override
    Router n() {
        return this;
    }
}
