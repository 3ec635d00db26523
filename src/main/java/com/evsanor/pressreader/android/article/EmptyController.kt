/*
 * Controller whose whole view is one fixed layout inflated into its container.
 */
package com.evsanor.pressreader.android.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.ResIdsMain

class EmptyController: BaseController() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Not attached here, since Conductor adds the returned view itself.
        return inflater.inflate(ResIdsMain.viewcontroller_empty, container, false)
    }
}
