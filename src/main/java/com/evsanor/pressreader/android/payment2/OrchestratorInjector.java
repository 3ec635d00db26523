/*
 * Stores the given PaymentViewModel in a PaymentController's viewModel field; ApplicationComponent
 * passes a freshly built one on each injection.
 */
package com.evsanor.pressreader.android.payment2;

import com.evsanor.pressreader.android.payment.PaymentViewModel;

public final class OrchestratorInjector {
  public static void injectOrchestrator(PaymentController instance, PaymentViewModel orchestrator) {
    instance.viewModel = orchestrator;
  }
}
