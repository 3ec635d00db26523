/*
 * Home screen that inflates the home layout and marks the HOME navigation item active each time
 * its view is created.
 */
package com.evsanor.pressreader.android.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

class HomeController(collection: Collection) : BaseController() {

    /**
     * Uses Collection.createAll() as the collection, giving Conductor a no-argument constructor
     * for recreating the controller.
     */
    constructor() : this(Collection.createAll())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        AppContainer.peekInstance().themeManager.setActiveButton(this, NavigationBarManager.NavigationItem.HOME)
        // attachToRoot is false because Conductor adds the returned view to the container itself.
        return inflater.inflate(R.layout.viewcontroller_home, container, false)
    }
}
