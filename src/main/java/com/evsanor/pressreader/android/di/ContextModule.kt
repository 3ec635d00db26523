/*
 * Creates the device management view model from a given Android Context, with a new one on each
 * call.
 */
package com.evsanor.pressreader.android.di

import android.content.Context
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementViewModel

class ContextModule {
    fun provideDeviceManagementViewModel(context: Context): DeviceManagementViewModel =
        DeviceManagementViewModel(context)
}
