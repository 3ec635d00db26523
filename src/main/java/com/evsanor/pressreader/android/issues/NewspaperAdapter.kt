/*
 * Adapts a catalog Publication to the PublicationConfig interface by copying its fields once, at
 * construction. Later changes to the publication are not seen by these properties. Only
 * hasSupplements asks the wrapped publication again on each call.
 */
package com.evsanor.pressreader.android.issues

import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.catalog.Publication
import java.util.Date

class NewspaperAdapter(newspaper: Publication) : PublicationConfig {
    private val source = newspaper
    override val issueVersion: Int = newspaper.issueVersion
    override val expungeVersion: String? = newspaper.expungeVersion
    override val previewWidth: Int = newspaper.previewWidth
    override val previewHeight: Int = newspaper.previewHeight
    override val enableSmart: Boolean = newspaper.enableSmart
    override val schedule: String? = newspaper.schedule
    override val serviceName: String? = newspaper.serviceName
    private val radioSupported = newspaper.isRadioSupported
    override val previewUrl: String? = newspaper.previewUrl
    override val cid: String = newspaper.cid
    /**
     * A supplement's name wins over the publication title, which is used only when supplementName
     * is null.
     */
    override val title: String? = newspaper.supplementName ?: newspaper.title
    override val issueDate: Date? = newspaper.issueDate
    private val free = newspaper.isFree

    override val isRadioSupported get() = radioSupported

    override fun hasSupplements() = source.hasSupplements()

    override val isFree: Boolean get() = free
}
