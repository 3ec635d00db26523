/*
 * Injects a view model factory into an AudioPlayerController by writing its viewModelProvider
 * field directly.
 */
package com.evsanor.pressreader.android.di.ui;

import androidx.lifecycle.ViewModelProvider;

public final class FragmentInjector {
  public static void injectViewModelFactory(AudioPlayerController fragment,
                                            ViewModelProvider.Factory viewModelFactory) {
    fragment.viewModelProvider = viewModelFactory;
  }
}
