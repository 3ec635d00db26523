/*
 * Loads the ad unit config from an app-private file once, when the repository is created, and
 * publishes it through adsSubject grouped by placement. The subject starts with an empty map, so
 * getAdUnit returns null until the background load finishes. The map stays empty when ad display
 * is turned off in AppConfig or when the load fails.
 */
package com.evsanor.pressreader.android.core.ads

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.JsonParser
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.log.Logger
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class AdItemsRepository(
    private val context: Context,
    private val appConfig: AppConfig,
    private val serviceManager: ServiceRepository
) {

    private var tag = AdItemsRepository::class.java.simpleName
    /**
     * BehaviorSubject keeps the latest map, so getAdUnit can read value synchronously and late
     * subscribers get the current config.
     */
    val adsSubject = BehaviorSubject.createDefault<Map<BannerPlacement, List<AdItem>>>(mapOf())

    init {
        loadConfigAsync()
    }

    @SuppressLint("CheckResult")
    private fun loadConfigAsync() {
        if (appConfig.advertisementSettings.isAdvertisementDisplayEnabled) {
            Single.fromCallable<Map<BannerPlacement, List<AdItem>>> {
                val adsUnitList = mutableListOf<AdItem>()

                // The file name is the class's simple name, held in tag; if the file is missing
                // this throws and the error callback handles it.
                val adsFileStream = StreamUtils.readStream(context.openFileInput(tag))
                val content = JsonParser.parseString(adsFileStream.toString())
                content.asJsonObject["config"].asJsonArray.forEach { ad ->
                    val unitAttrs = ad.asJsonObject
                    adsUnitList.add(
                        AdItem.fromJson(unitAttrs)
                    )
                }

                // Groups units by placement and keeps config order within each group, e.g. two
                // ARTICLE entries and one HOME entry give ARTICLE a two-item list and HOME a
                // one-item list.
                val result = mutableMapOf<BannerPlacement, MutableList<AdItem>>()
                adsUnitList.forEach { adUnit ->
                    result.getOrPut(adUnit.placement) {
                        mutableListOf()
                    }.add(adUnit)
                }
                result
            }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                    { adsSubject.onNext(it) }
                ) {
                    // Any failure, including one bad entry, drops the whole load, and the subject
                    // keeps its empty map.
                    Logger.logError(this@AdItemsRepository.javaClass.simpleName, it)
                }
        }
    }

    /**
     * Gets the specific ad unit based on the placement AND position.
     *
     * @param placement the placement where the ad is located: home, downloaded, explore, article
     * @param position the specific banner/interstitial ad position
     */
    fun <T : AdItem> getAdUnit(placement: BannerPlacement, position: BannerPosition) =
        adsSubject.value?.get(placement)?.firstOrNull { it.position == position } as? T
}
