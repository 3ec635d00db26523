/*
 * Event exposing the service it concerns to whoever receives it.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.Service

class ServiceEvent(val service: Service)
