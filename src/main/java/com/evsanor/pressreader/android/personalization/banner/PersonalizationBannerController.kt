/*
 * Screen that shows the personalization banner. Its close button and toolbar back arrow both
 * trigger the activity's back press. Through PointCallback it reports its size: the width comes
 * from a dimension resource, and the height is the sum of the content, toolbar and footer heights
 * plus 150dp.
 */
package com.evsanor.pressreader.android.personalization.banner

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds as MainViewIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.article.refreshDialogLayout
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.ViewIds

class PersonalizationBannerController : BaseController, PointCallback {

    /**
     * Set only by the String constructor. After construction from a Bundle, reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bannerScreen: String

    /**
     * Assigned in setupToolbar during onCreateView. onPointSelected returns early while there is
     * no view, so mToolbar is set whenever it is read there.
     */
    lateinit var mToolbar: Toolbar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val view = inflater.inflate(ResIdsMain.personalization_banner, container, false).also {
            it.findViewById<Button>(MainViewIds.personalization_banner_close).setOnClickListener {
                activity?.onBackPressed()
            }
            setupToolbar(it)
        }

        refreshDialogLayout()

        return view
    }

    private fun setupToolbar(view: View) {
        mToolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        mToolbar.setNavigationIcon(DrawableIds.toolbar_back)
        mToolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    constructor(bundle: Bundle?) : super(bundle)
    constructor(bannerScreen: String) : super(null) {
        this.bannerScreen = bannerScreen
    }

    /**
     * Writes into outSize and ignores pointIndex. Example: content 400, toolbar 56, footer 80, and
     * 150dp at density 2 (300px) give a height of 836.
     */
    override fun onPointSelected(pointIndex: Int, outSize: Point) {
        val view = view ?: return
        outSize.x = view.resources.getDimensionPixelOffset(DimenIds.personalization_banner_width)

        val container = view.findViewById<View>(ViewIds.banner_content) as ViewGroup
        outSize.y = (container.height + mToolbar.height
                + view.findViewById<View>(ViewIds.banner_footer).height + DisplayUtils.dpToPx(150))
    }
}
