package com.evsanor.pressreader.android.f2.d

import android.content.Context

fun initJoda(context: Context) {
    net.danlew.android.joda.a.a(context)
}
