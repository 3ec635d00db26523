/*
 * Adapts a two-argument Kotlin function to PaymentConfirmationFragment: invoke passes a
 * BundleResponse and a Throwable to onPurchaseResultNotified and then returns null.
 */
package com.evsanor.pressreader.android.article;

import com.evsanor.pressreader.android.core.catalog.bundles.BundleResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ErrorResultAdapter implements Function2<Object, Object, Unit> {
  public final PaymentConfirmationFragment target;

  public ErrorResultAdapter(PaymentConfirmationFragment paymentConfirmationFragment) {
    this.target = paymentConfirmationFragment;
  }

  @Override
  public final Unit invoke(Object obj, Object obj2) {
    // Both casts are unchecked, so arguments of any other type throw ClassCastException before the
    // fragment is reached.
    this.target.onPurchaseResultNotified((BundleResponse) obj, (Throwable) obj2);
    return null;
  }
}
