/*
 * Connects the player screen to a playback service. observe subscribes to the controller's state,
 * duration and position streams and to RxBus article-load events, and each callback turns what
 * arrives into postValue calls that the screen reads through the getters. Button actions go out
 * through TransportControls or custom commands. An ArticleLoadEvent installs the current provider,
 * makes this class its article filter, and feeds the provider's cover, article and item streams
 * into the cover, title, page and info values. isPlaying is updated from reported states and by
 * loadIssue, and it decides which command toggle, rewind and fast-forward send.
 */
package com.evsanor.pressreader.android.di.module

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.tracking.ViewTimer
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.radio.v2.service.RadioPlaybackController
import com.evsanor.pressreader.android.radio.PlayerStrings
import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent
import com.evsanor.pressreader.android.radio.events.ArticleLoadEvent
import com.evsanor.pressreader.android.radio.model.ContentType
import com.evsanor.pressreader.android.radio.model.FeedItem
import com.evsanor.pressreader.android.radio.model.IssueRequest
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioSection
import com.evsanor.pressreader.android.di.util.RadioProviderRegistry
import com.evsanor.pressreader.android.readaloud.queue.IssuePresenter
import com.evsanor.pressreader.android.readaloud.queue.ThumbnailLoader
import com.evsanor.pressreader.android.reading.nativeflow.feed.HomeFeedProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max

/**
 * serviceConnection supplies the media controller, the state, duration and position streams, and
 * custom commands. serviceManager resolves services for IssueRequest and gives the Context used
 * for the date pattern. readingMapHelper is resumed and paused with playback and flushed in
 * onCleared.
 */
class PlaybackViewModel(
    private val serviceConnection: RadioPlaybackController,
    private val serviceManager: ServiceRepository,
    private val readingMapHelper: ViewTimer
) : ViewModel(), ItemFilter {

    /**
     * Each lazy field reads its controller property on first access and keeps that reference
     * afterwards; the get...Flag methods hand them out unchanged.
     */
    private val playing by lazy {
        serviceConnection.connected
    }
    /**
     * Also fixed at first access: if mediaController is still null then, this stays null and every
     * transportControls?. call in this class does nothing.
     */
    val transportControls: MediaControllerCompat.TransportControls? by lazy {
        serviceConnection.mediaController?.transportControls
    }
    private val loading by lazy {
        serviceConnection.ttsCheckRequested
    }
    private val buffering by lazy {
        serviceConnection.languageInstallRequested
    }

    /**
     * Each pair keeps a private writer and a read-only view returned by its getter; every write
     * uses postValue, so writers may run on any thread while observers get the latest value on the
     * main thread.
     */
    private val _paused = MutableLiveData<Boolean>()
    private val pausedLiveData: LiveData<Boolean> = _paused

    private val _ready = MutableLiveData<Boolean>()
    private val readyLiveData: LiveData<Boolean> = _ready

    private val _playing = MutableLiveData<Boolean>()
    private val playingLiveData: LiveData<Boolean> = _playing

    private val _progress = MutableLiveData<Int>()
    private val progressLiveData: LiveData<Int> = _progress

    private val _duration = MutableLiveData<Int>()
    private val durationLiveData: LiveData<Int> = _duration

    private val _remaining = MutableLiveData<Int>()
    private val remainingLiveData: LiveData<Int> = _remaining

    private val _loaded = MutableLiveData<Boolean>()
    private val loadedLiveData: LiveData<Boolean> = _loaded

    private val _cover = MutableLiveData<Bitmap>()
    private val coverLiveData: LiveData<Bitmap> = _cover

    private val _article = MutableLiveData<ArticleChangedEvent>()
    private val articleLiveData: LiveData<ArticleChangedEvent> = _article

    private val _info = MutableLiveData<FeedItem>()
    private val infoLiveData: LiveData<FeedItem> = _info

    private val _volume = MutableLiveData<Int>()
    private val volumeLiveData: LiveData<Int> = _volume

    private val _pages = MutableLiveData<List<RadioSection>>()
    private val pagesLiveData: LiveData<List<RadioSection>> = _pages

    private val _page = MutableLiveData<RadioSection?>()
    private val pageLiveData: LiveData<RadioSection?> = _page

    private val _type = MutableLiveData<ContentType>()
    private val typeLiveData: LiveData<ContentType> = _type

    private val _session = MutableLiveData<IssueRequest>()
    private val sessionLiveData: LiveData<IssueRequest> = _session

    private val _error = MutableLiveData<Boolean>()
    private val errorLiveData: LiveData<Boolean> = _error

    private val _title = MutableLiveData<String>()
    private val titleLiveData: LiveData<String> = _title

    /**
     * Holds the RxBus subscription and each provider's bitmap and ready subscriptions until
     * onCleared.
     */
    private val disposables = CompositeDisposable()
    private var resumed = false
    /**
     * Set true by loadIssue and STATE_PLAYING and false by STATE_PAUSED; other states leave it
     * alone.
     */
    private var isPlaying = false
    /**
     * Starts at -1 so that, for any non-negative pageCount, the first article event posts its
     * section.
     */
    private var lastPageIndex = -1
    private var currentArticleId = ""
    /**
     * Whole seconds from the last updateDuration; while it is 0, updateProgress reports 0
     * remaining.
     */
    private var durationSeconds = 0
    private var issueRequest: IssueRequest? = null
    /**
     * Set by each ArticleLoadEvent; while null, getCurrentIndex gives -1, getPageCount gives 0,
     * getPageItems gives null, and seekTo, previousPage and nextPage do nothing.
     */
    private var provider: ThumbnailLoader? = null

    /**
     * Its onChildrenLoaded ignores the children; it is only passed to subscribeChildren in
     * onCleared.
     */
    private val childrenCallback: MediaBrowserCompat.SubscriptionCallback =
        object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {}
        }

    fun getPlayingLiveData(): LiveData<Boolean> {
        return playingLiveData
    }

    fun getPausedLiveData(): LiveData<Boolean> {
        return pausedLiveData
    }

    fun getReadyLiveData(): LiveData<Boolean> {
        return readyLiveData
    }

    fun getProgressLiveData(): LiveData<Int> {
        return progressLiveData
    }

    fun getVolumeLiveData(): LiveData<Int> {
        return volumeLiveData
    }

    fun getLoadedLiveData(): LiveData<Boolean> {
        return loadedLiveData
    }

    fun getInfoLiveData(): LiveData<FeedItem> {
        return infoLiveData
    }

    fun getPagesLiveData(): LiveData<List<RadioSection>> {
        return pagesLiveData
    }

    fun getCurrentIndex(): Int {
        return provider?.pageCount ?: -1
    }

    fun getPageCount(): Int {
        return provider?.currentPage ?: 0
    }

    fun getTypeLiveData(): LiveData<ContentType> {
        return typeLiveData
    }

    fun getPageItems(page: Int): List<RadioArticle>? {
        return provider?.getArticles(page)
    }

    fun getPageLiveData(): LiveData<RadioSection?> {
        return pageLiveData
    }

    fun getTitleLiveData(): LiveData<String> {
        return titleLiveData
    }

    fun getCoverLiveData(): LiveData<Bitmap> {
        return coverLiveData
    }

    fun getArticleLiveData(): LiveData<ArticleChangedEvent> {
        return articleLiveData
    }

    fun getDurationLiveData(): LiveData<Int> {
        return durationLiveData
    }

    fun getRemainingLiveData(): LiveData<Int> {
        return remainingLiveData
    }

    fun getSessionLiveData(): LiveData<IssueRequest> {
        return sessionLiveData
    }

    fun getErrorLiveData(): LiveData<Boolean> {
        return errorLiveData
    }

    /**
     * Moves to a page through the provider's selectPage, not to a time position; seekPlayback
     * handles the audio position.
     */
    fun seekTo(progress: Int) {
        provider?.selectPage(progress)
    }

    fun updateDuration(duration: Int) {
        // Integer division truncates: 90500 becomes 90, and anything under 1000 becomes 0, which
        // updateProgress treats as no duration.
        durationSeconds = duration / 1000
        _duration.postValue(durationSeconds)
    }

    fun handlePlaybackState(state: PlaybackStateCompat) {
        // Only these four states are handled; any other state, such as STATE_STOPPED or
        // STATE_ERROR, changes no value.
        when (state.state) {
            PlaybackStateCompat.STATE_NONE -> {
                // The registry counter is bumped only if an entry for radioKey exists; otherwise
                // ?. skips the call.
                RadioProviderRegistry
                    .getProvider(RadioProviderRegistry.radioKey)
                    ?.increment()
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                RadioProviderRegistry
                    .getProvider(RadioProviderRegistry.radioKey)
                    ?.increment()
                // ready marks the buffering phase; the paused and playing branches both clear it.
                _ready.postValue(true)
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                _paused.postValue(true)
                _playing.postValue(false)
                _ready.postValue(false)
                isPlaying = false
                // Keeps readingMapHelper paused while audio is paused; STATE_PLAYING resumes it.
                stopReadingMap()
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                _playing.postValue(true)
                _paused.postValue(false)
                _ready.postValue(false)
                isPlaying = true
                RadioProviderRegistry
                    .getProvider(RadioProviderRegistry.radioKey)
                    ?.reset()
                startReadingMap()
            }
        }
    }

    /**
     * Example: durationSeconds 120 and progress 30 post 90 remaining; progress 150 posts 0 through
     * max; with durationSeconds 0, remaining is always 0.
     */
    fun updateProgress(progress: Int) {
        _progress.postValue(progress)

        if (durationSeconds != 0) {
            _remaining.postValue(max(0, durationSeconds - progress))
        } else {
            _remaining.postValue(0)
        }
    }

    /**
     * Call once per screen: the three controller observers stop with owner, but the RxBus
     * subscription stays in disposables until onCleared, so a second call adds a second event
     * handler.
     */
    fun observe(owner: LifecycleOwner) {
        serviceConnection.playbackState.observe(owner) { onPlaybackState(it) }
        serviceConnection.duration.observe(owner) { onDurationChanged(it) }
        serviceConnection.position.observe(owner) { onProgressChanged(it) }
        // Seeds the speed value from the stored playback rate, so the UI shows it before
        // cycleVolume runs.
        _volume.postValue(
            AppContainer.peekInstance()
                .userProvider
                .getPlaybackRate()
        )

        disposables.add(
            RxBus.getInstance()
                .ofType(ArticleLoadEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onArticleLoadEvent(event) }
        )
    }

    /**
     * The issue key is plain concatenation of issue_cid and issue_date, e.g. "a1" and "b2" give
     * "a1b2", and a missing value appears as "null" in the template. If no service is found,
     * issueRequest keeps its earlier value.
     */
    fun loadIssue(args: Bundle) {
        val cid = args.getString("issue_cid")
        val date = args.getString("issue_date")
        val name = args.getString("issue_service_name")
        val service = serviceManager.getServiceOrDefault(name)
        service?.let {
            issueRequest = IssueRequest("$cid$date", it)
        }
        // The full Bundle goes to the service with the init command, and the flags switch to
        // playing at once, before any playback state arrives.
        serviceConnection.sendCommand("COMMAND_INIT_RADIO_PROVIDER", args)
        _playing.postValue(true)
        _paused.postValue(false)
        isPlaying = true
    }

    fun getPlayingFlag(): MutableLiveData<Boolean> {
        return playing
    }

    fun getLoadingFlag(): MutableLiveData<Boolean> {
        return loading
    }

    fun getBufferingFlag(): MutableLiveData<Boolean> {
        return buffering
    }

    /**
     * An article whose sourceArticle exists but is not complete is rejected and playback pauses.
     * When a default service exists, an IssueRequest for that article's issue is stored and posted
     * on the session value. Articles with no sourceArticle, or a complete one, pass.
     */
    override fun matches(article: RadioArticle): Boolean {
        val source = article.sourceArticle

        if (source != null && !source.isComplete) {
            transportControls?.pause()

            serviceManager.defaultService?.let { service ->
                val issue = source.source
                val request = IssueRequest("${issue?.newspaperId}${issue?.dateString}", service)
                issueRequest = request
                _session.postValue(request)
            }

            return false
        }

        return true
    }

    /**
     * Disposing first stops provider callbacks from posting while the connection, the children
     * subscription, the timer and the provider are torn down.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
        serviceConnection.disconnect()
        serviceConnection.subscribeChildren("parentId", childrenCallback)
        readingMapHelper.flush()
        provider?.release()
    }

    /**
     * Only starts playback: togglePlayback runs only when isPlaying is false, so it can only reach
     * play().
     */
    fun onResume() {
        resumed = true

        if (!isPlaying) {
            togglePlayback()
        }
    }

    /**
     * Bumps the radio counter, jumps ahead, and starts playback if isPlaying was false, so a
     * paused player plays after the jump; rewind mirrors this.
     */
    fun fastForward() {
        RadioProviderRegistry.getProvider(RadioProviderRegistry.radioKey)?.increment()
        transportControls?.fastForward()

        if (!isPlaying) {
            transportControls?.play()
        }
    }

    fun stopPlayback() {
        transportControls?.stop()
    }

    /**
     * Branches on isPlaying, which changes only when a state arrives or loadIssue runs, so two
     * taps before the session reports back send the same command twice.
     */
    fun togglePlayback() {
        if (isPlaying) {
            transportControls?.pause()
        } else {
            transportControls?.play()
        }
    }

    fun rewind() {
        RadioProviderRegistry.getProvider(RadioProviderRegistry.radioKey)?.increment()
        transportControls?.rewind()

        if (!isPlaying) {
            transportControls?.play()
        }
    }

    fun skipPrevious() {
        transportControls?.skipToPrevious()
    }

    fun skipNext() {
        transportControls?.skipToNext()
    }

    fun previousPage() {
        provider?.stopPlayback()
    }

    fun nextPage() {
        provider?.previousPage()
    }

    fun seekPlayback(progress: Int) {
        transportControls?.seekTo(progress.toLong())
    }

    fun sendCommand(command: String, args: Bundle = Bundle()) {
        serviceConnection.sendCommand(command, args)
    }

    @SuppressLint("RestrictedApi")
    fun setVolume(volume: Int) {
        // Treats the value as a percentage of normal speed: 150 becomes 1.5f, 50 becomes 0.5f.
        transportControls?.setPlaybackSpeed(volume / 100f)
    }

    /**
     * Per the when below, 100 goes to 150, and any stored rate outside the four steps, such as 75,
     * also jumps to 150. The new rate is saved, posted for the UI and applied to the session.
     */
    fun cycleVolume() {
        RadioProviderRegistry.getProvider(RadioProviderRegistry.radioKey)?.increment()
        // Steps through 50, 100, 150 and 200, then wraps back to 50
        val volume = when (AppContainer.peekInstance().userProvider.getPlaybackRate()) {
            200 -> 50
            50 -> 100
            150 -> 200
            else -> 150
        }

        AppContainer.peekInstance().userProvider.setPlaybackRate(volume)
        _volume.postValue(volume)
        setVolume(volume)
    }

    fun stopReadingMap() {
        readingMapHelper.pause()
    }

    private fun startReadingMap() {
        readingMapHelper.resume()
    }

    fun unbind() {
        serviceConnection.disconnect()
    }

    private fun onPlaybackState(playbackState: PlaybackStateCompat) {
        handlePlaybackState(playbackState)
    }

    private fun onDurationChanged(duration: Int) {
        updateDuration(duration)
    }

    private fun onProgressChanged(progress: Int) {
        updateProgress(progress)
    }

    /**
     * Swaps in the event's provider and makes this class its filter; subscriptions from an earlier
     * provider stay in disposables until onCleared.
     */
    private fun onArticleLoadEvent(event: ArticleLoadEvent) {
        provider = event.provider
        provider?.setFilter(this)
        // Chosen by runtime class: IssuePresenter gives ISSUE, HomeFeedProvider gives HOME_FEED,
        // and anything else, a null provider included, gives SINGLE_ARTICLE.
        _type.postValue(
            when (event.provider) {
                is IssuePresenter -> ContentType.ISSUE
                is HomeFeedProvider -> ContentType.HOME_FEED
                else -> ContentType.SINGLE_ARTICLE
            }
        )
        _loaded.postValue(true)
        event.provider?.let { provider ->
            provider.subscribeBitmaps { onCoverChanged(it) }?.let {
                disposables.add(it)
            }
            provider.subscribeReady { onArticleChanged(provider, it) }?.let {
                disposables.add(it)
            }
            // Each FeedItem updates info and re-posts the section list; an error sets the error
            // flag and still posts the sections, which may be null.
            provider.subscribeItems({ onInfoChanged(it) }, { onLoadError(it) })
        }
    }

    /**
     * Posts the section only when pageCount differs from lastPageIndex, so articles within one
     * section don't repeat it; with null sections, lastPageIndex stays put. Example: lastPageIndex
     * 2 and pageCount 3 post sections[3] and store 3.
     */
    private fun onArticleChanged(provider: ThumbnailLoader, article: ArticleChangedEvent) {
        currentArticleId = article.article.articleId
        _article.postValue(article)

        if (lastPageIndex != provider.pageCount) {
            provider.sections?.let {
                _page.postValue(it[provider.pageCount])
                lastPageIndex = provider.pageCount
            }
        }

        _title.postValue(formatTitle(article, provider))
    }

    /**
     * The date pattern comes from the PlayerStrings.DATE_FORMAT resource and is applied in the
     * default locale to the article's issue date.
     */
    private fun formatTitle(article: ArticleChangedEvent, provider: ThumbnailLoader): String {
        var title = ""
        val date = SimpleDateFormat(
            serviceManager.context.getString(PlayerStrings.DATE_FORMAT),
            Locale.getDefault()
        ).format(article.article.issueDate)

        if (hasCurrentItem(provider)) {
            // sectionTitle is preferred and the current section's title is the fallback; hasCurrentItem
            // has just confirmed that section is non-null at this index. The result reads "<date>
            // · <text>".
            val sectionTitle = article.article.sectionTitle ?: provider.sections!![provider.pageCount]!!.title
            title = String.format("%s \u00B7 %s", date, sectionTitle)
        } else {
            title = String.format("%s", date)
        }

        return title
    }

    /**
     * true only when sections is non-null and holds a non-null entry at pageCount; a null list
     * throws from !!, and an out-of-range index throws too, both caught as false.
     */
    private fun hasCurrentItem(provider: ThumbnailLoader): Boolean {
        // Any failure while looking up the current section counts as "no item"
        return try {
            if (provider.sections!![provider.pageCount] != null) {
                true
            } else {
                false
            }
        } catch (exception: Exception) {
            false
        }
    }

    private fun onCoverChanged(bitmap: Bitmap) {
        _cover.postValue(bitmap)
    }

    private fun onInfoChanged(info: FeedItem) {
        _info.postValue(info)
        _pages.postValue(provider?.sections)
    }

    private fun onLoadError(error: Throwable) {
        _error.postValue(true)
        _pages.postValue(provider?.sections)
    }
}
