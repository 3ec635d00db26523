package com.evsanor.pressreader.android.publications.model

/**
 * The sections of the publications hub: the full store (default), a partner's explorer and a
 * partner's home screen.
 */
@Suppress("EnumEntryName")
enum class PubHubConfiguration(val items: List<Section>) {
    oem_explorer(
        listOf(
            Section(Section.Type.Newspapers),
            Section(Section.Type.Magazines),
            Section(Section.Type.Categories)
        )
    ),
    oem_home(
        listOf(
            Section(Section.Type.Featured),
            Section(Section.Type.Newspapers, sort = Section.Sort.Date)
        )
    ),
    default(
        listOf(
            Section(Section.Type.Banners),
            Section(Section.Type.Featured),
            Section(Section.Type.Categories),
            Section(Section.Type.Newspapers),
            Section(Section.Type.Magazines),
            Section(Section.Type.Books)
        )
    )
}
