package com.evsanor.pressreader.android.trial

import androidx.lifecycle.ViewModel

/**
 * The view model every component's factory offers besides the article, device, 3-D Secure and
 * auto-delivery ones. It keeps no state: no screen of this app reads from it.
 */
class TrialActivationViewModel : ViewModel()
