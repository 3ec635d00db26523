/*
 * Holds one AdViewFactory, fixed at construction, in a read-only property.
 */
package com.evsanor.pressreader.android.di

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory

class FrameworkHolder(val framework: AdViewFactory)
