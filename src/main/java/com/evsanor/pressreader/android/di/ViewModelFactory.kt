/*
 * Creates view models for ViewModelProvider from a map of view model class to provider.
 */
package com.evsanor.pressreader.android.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

class ViewModelFactory(private val viewModels: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var provider: Provider<*>? = viewModels[modelClass]
        if (provider == null) {
            // Falls back to the first entry whose key is a subclass of the requested class. If
            // several entries match, the map's iteration order decides which one wins.
            provider =
                viewModels.entries.firstOrNull { modelClass.isAssignableFrom(it.key) }?.value
            if (provider == null) {
                throw IllegalArgumentException("unknown model class $modelClass")
            }
        }
        try {
            // The cast is unchecked. Any exception from the provider is rethrown wrapped in a
            // RuntimeException.
            return provider.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
