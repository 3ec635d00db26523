/*
 * Runs the audio player screen for a publication or home feed. onCreateView injects the
 * controller, inflates the player layout, binds the views and then subscribes to an
 * activity-scoped PlaybackViewModel, whose LiveData streams drive every UI update. Buttons, the
 * seek bar, swipes on the ViewSwitcher and the sections popup send commands back to the view
 * model. Article events fill the current or next switcher page and animate between them. A
 * text-to-speech setup flow runs through confirm dialogs and activity results with request codes
 * 10000 to 10002, and issue orders go through an IssueOrderHelper when the view model asks for
 * one.
 */
package com.evsanor.pressreader.android.di.ui

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.IssueOrderHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.R
import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent
import com.evsanor.pressreader.android.radio.events.CancelledState
import com.evsanor.pressreader.android.radio.events.CompletedState
import com.evsanor.pressreader.android.radio.events.FailedState
import com.evsanor.pressreader.android.radio.events.PendingState
import com.evsanor.pressreader.android.radio.events.ReadyState
import com.evsanor.pressreader.android.radio.model.ContentType
import com.evsanor.pressreader.android.radio.model.FeedItem
import com.evsanor.pressreader.android.radio.model.IssueData
import com.evsanor.pressreader.android.radio.model.IssueRequest
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioSection
import com.evsanor.pressreader.android.di.component.RadioComponentProvider
import com.evsanor.pressreader.android.di.module.PlaybackViewModel
import com.evsanor.pressreader.android.radio.ui.widget.HomeFeedRadioPagePreview
import com.evsanor.pressreader.android.radio.ui.widget.RadioPagePreview
import com.evsanor.pressreader.android.view.DotPager
import com.evsanor.pressreader.android.view.FixedWidthPopup
import com.evsanor.pressreader.android.view.popup.PopupItem
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter

import pdf.odyssey.PdfDocument
import pdf.odyssey.PdfDocumentController

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import javax.inject.Inject

/**
 * View fields stay null until bindViews assigns them, and several stay null if the layout or
 * activity is missing, so each use goes through a null check or a safe call.
 */
class AudioPlayerController(args: Bundle) : BaseController(args) {

    /**
     * Filled by injectPlaybackView in onCreateView and used only by observeViewModel to build the
     * view model, so injection has to run first.
     */
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory
    /**
     * Created on the constructing thread's looper and used only to schedule the section-info fade;
     * onDestroy clears whatever is still pending.
     */
    private val handler: Handler = Handler()
    /**
     * Assigned in observeViewModel. onDestroy calls unbind on it, so destroying the controller
     * before onCreateView has run would throw UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: PlaybackViewModel
    private var preview: RadioPagePreview? = null
    /**
     * Created only when the library entry exists, PDF is supported and the entry is downloaded;
     * otherwise null is what the preview receives.
     */
    private var pdfRenderer: PdfDocumentController? = null
    /**
     * Library entry matched by the issue_cid and issue_date arguments; stays null when there is no
     * date argument or no match.
     */
    private var issueData: MyLibraryItem? = null
    /**
     * Replaced on each loadIssues call after the previous helper is disposed, and disposed once
     * more in onDestroy.
     */
    private var orderHelper: IssueOrderHelper? = null
    private var viewSwitcher: ViewSwitcher? = null
    /**
     * Points at the cover image of whichever switcher page onArticleEvent bound last, so a cover
     * that arrives later is drawn on the newest page.
     */
    private var currentImage: ImageView? = null
    /**
     * Despite the name this is the speed button: its click cycles the volume, and onSpeedChanged
     * sets its image.
     */
    private var playIcon: ImageView? = null
    private var articleText: TextView? = null
    private var articleImage: ImageView? = null
    private var statusText: TextView? = null
    private var pager: DotPager? = null
    private var seekBar: SeekBar? = null
    private var timeText: TextView? = null

    /**
     * Order matters. Injection supplies the factory for observeViewModel, and bindViews runs
     * before the observers so the fields they write to are already set when values arrive.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        RadioComponentProvider.component.injectPlaybackView(this)
        val playbackView = inflater.inflate(R.layout.controller_radio_player, container, false)
        bindViews(playbackView)
        observeViewModel()
        // Starting state, with the controls shown and the progress indicator hidden;
        // onControlsVisibilityChanged swaps the two later.
        playbackView.findViewById<View>(R.id.player_controls).visibility = View.VISIBLE
        playbackView.findViewById<View>(R.id.play_progress).visibility = View.GONE
        bindControls(playbackView)
        return playbackView
    }

    /**
     * Stops any running order, drops the pending fade so it never touches a destroyed view, and
     * detaches from the view model.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (orderHelper != null) {
            orderHelper!!.dispose()
        }
        // A null token removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null)
        viewModel.unbind()
    }

    /**
     * Shows the publication logo when imageUrl is non-empty and the text title otherwise. For
     * example, an empty newspaperTitle with creatorName "Ann" shows "Ann", and if both are empty
     * or the author is missing, article.title is shown.
     */
    fun bindArticle(article: RadioArticle) {
        if (articleText != null) {
            // Prefer the newspaper title, then the author of the source article, then the article title
            articleText!!.text = if (article.newspaperTitle.length > 0)
                article.newspaperTitle
            else
                if (article.sourceArticle?.author?.creatorName?.length ?: 0 > 0) article.sourceArticle?.author?.creatorName else article.title
        }
        if (!TextUtils.isEmpty(article.imageUrl)) {
            val imageView = articleImage
            if (imageView != null) {
                // Switches to the logo before the load finishes; onLoadFailed switches back if the
                // load fails.
                imageView.visibility = View.VISIBLE
                articleText?.visibility = View.GONE
                Glide.with(imageView).load(article.imageUrl).listener(object :
                    RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirst: Boolean
                    ): Boolean {
                        // Fall back to the text title when the logo can't be loaded
                        articleText?.visibility = View.VISIBLE
                        articleImage?.visibility = View.GONE
                        // Returning false lets Glide go on with its own error handling for the
                        // target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirst: Boolean
                    ): Boolean {
                        // Returning false lets Glide set the drawable into the ImageView itself.
                        return false
                    }
                }).into(imageView)
            }
        } else {
            articleText?.visibility = View.VISIBLE
            articleImage?.visibility = View.GONE
        }
    }

    /**
     * Fed by the title stream; a null value leaves the status text empty.
     */
    private fun updateStatus(status: String?) {
        statusText?.text = status
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachGestures(contentType: ContentType) {
        val gestureListener = SwipeGestureListener(contentType == ContentType.ISSUE, {
            viewModel.skipNext()
        }, {
            viewModel.skipPrevious()
        }, {
            viewModel.previousPage()
        }, {
            viewModel.nextPage()
        })
        val gestureDetector = GestureDetector(activity, gestureListener)
        val switcher = viewSwitcher
        if (switcher != null) {
            switcher.setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                // Returning true consumes every touch on the switcher, so the pages under it never
                // receive them.
                true
            }
        }
    }

    /**
     * Launches the system install-TTS-data screen, and its result returns to onActivityResult with
     * requestCode. If no activity handles the intent, the error is logged and a non-cancelable
     * dialog is shown whose only button closes the player.
     */
    private fun requestTtsInstall(requestCode: Int) {
        val intent = Intent()
        intent.action = "android.speech.tts.engine.INSTALL_TTS_DATA"
        try {
            // Reading stops before the launch, so it also stays stopped when the launch throws.
            viewModel.stopReadingMap()
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.e("RadioViewController", e)
            val valueOf = view
            if (valueOf != null) {
                val context: Context? = valueOf.context
                if (context != null) {
                    AlertDialog.Builder(context).setTitle(
                        R.string.tts_install_failed_title
                    ).setMessage(
                        R.string.tts_install_failed_message
                    ).setCancelable(
                        false
                    ).setNegativeButton(
                        getStringRes(R.string.btn_cancel)
                    ) { dialog, which ->
                        dialog.dismiss()
                        finishCancelled()
                    }
                        .show()
                }
            }
        }
    }

    private fun onBackClicked(view: View) {
        finishCancelled()
    }

    private fun onNextClicked(view: View) {
        viewModel.skipNext()
    }

    private fun onPlayPauseClicked(view: View) {
        viewModel.togglePlayback()
    }

    private fun onPreviousClicked(view: View) {
        viewModel.skipPrevious()
    }

    private fun onStopClicked(view: View) {
        viewModel.stopPlayback()
    }

    private fun onForwardClicked(view: View) {
        viewModel.fastForward()
    }

    /**
     * Bound to the speed button; each click asks the view model for the next volume level, and
     * onSpeedChanged then redraws the icon.
     */
    private fun onMenuClicked(view: View) {
        viewModel.cycleVolume()
    }

    /**
     * Does nothing until the pages list has a value. Otherwise it builds one popup row per section
     * with its title, its item count as text and a checked flag for the current index, and anchors
     * the popup to the sections button. View.findViewById returns the view itself when the id
     * matches, so the tapped button is the anchor.
     */
    private fun showIssueMenu(anchor: View) {
        val albums: List<RadioSection> = viewModel.getPagesLiveData().value ?: return
        // The popup may be null; every later popup call is a safe call, so a null popup makes the
        // menu a no-op.
        val popup: FixedWidthPopup? = FixedWidthPopup.create(anchor.context)
        val items = ArrayList<PopupItem>(albums.size)
        for (index in albums.indices) {
            items.add(
                PopupItem(
                    0,
                    0,
                    albums[index].title,
                    viewModel.getPageItems(index)?.size.toString(),
                    viewModel.getCurrentIndex() == index,
                    PopupItem.ItemActionListener { _, _, position ->
                        onIssueMenuItemSelected(popup, position)
                    })
            )
        }
        popup?.setAnchorView(anchor.findViewById(R.id.btn_sections))
        val adapter = PopupMenuAdapter(anchor.context, items)
        adapter.setItemLayouts(R.layout.sections_menu_item, R.layout.sections_menu_item_dropdown)
        popup?.setAdapter(adapter)
        popup?.show()
    }

    /**
     * Rows are added in section order, so the row position equals the section index passed on to
     * seekTo.
     */
    private fun onIssueMenuItemSelected(popup: FixedWidthPopup?, itemId: Int) {
        popup?.dismiss()
        selectArticle(itemId)
    }

    /**
     * Builds a non-cancelable dialog, so back presses and outside taps cannot close it and one of
     * the three buttons must be chosen. Each button dismisses the dialog and then runs its
     * optional action. With null neutral text the AlertDialog shows no neutral button.
     */
    private fun showConfirmDialog(
        message: String?,
        positiveText: String?,
        neutralText: String?,
        positiveAction: Runnable?,
        cancelAction: Runnable?,
        neutralAction: Runnable?
    ) {
        // isActivityGone comes from BaseController; a dialog is not built once the activity is
        // gone.
        if (isActivityGone()) {
            return
        }
        val valueOf = view
        if (valueOf != null) {
            val context: Context? = valueOf.context
            if (context != null) {
                AlertDialog.Builder(context).setTitle(
                    null as CharSequence?
                ).setMessage(
                    message
                ).setCancelable(
                    false
                ).setNegativeButton(
                    getStringRes(R.string.btn_cancel),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        onCancelClicked(cancelAction, dialogInterface, i)
                    }).setPositiveButton(
                    positiveText,
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        onPositiveClicked(positiveAction, dialogInterface, i)
                    }
                ).setNeutralButton(
                    neutralText,
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        onNeutralClicked(neutralAction, dialogInterface, i)
                    }
                ).show()
            }
        }
    }

    /**
     * Dismisses first, so the dialog is already closed when the action launches another activity
     * or closes the screen.
     */
    private fun onPositiveClicked(
        positiveAction: Runnable?,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        dialogInterface.dismiss()
        positiveAction?.run()
    }

    private fun onNeutralClicked(
        neutralAction: Runnable?,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        dialogInterface.dismiss()
        neutralAction?.run()
    }

    private fun onCancelClicked(
        cancelAction: Runnable?,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        dialogInterface.dismiss()
        cancelAction?.run()
    }

    /**
     * Starts a fresh issue order for the given content code and service. On success the issue
     * opens through the theme holder. A deferred order opens it from the library, but only if an
     * activity router is present. The helper's dismiss callback reaches onPlayerReadyChanged.
     */
    private fun loadIssues(contentCode: String?, service: Service?) {
        val appContainer: AppContainer = AppContainer.peekInstance()
        // The old helper is disposed before it is replaced, so this controller holds only one
        // order at a time.
        orderHelper?.dispose()
        orderHelper = appContainer.createReaderController(activity)
        orderHelper?.withIssueCode(contentCode, service)
        orderHelper?.withDismissCallback { dismissed ->
            onPlayerReadyChanged(dismissed)
        }
        orderHelper?.withListener(object : IssueOrderHelper.OrderListener {
            override fun onOrderSucceeded(response: GetIssuesResponse) {
                appContainer.themeHolder.openIssue(activity, response)
            }

            override fun onOrderDeferred(response: GetIssuesResponse) {
                val router = activityRouter
                if (router != null) {
                    appContainer.themeHolder.openIssueFromLibrary(router, response, false)
                }
            }
        })
        // Started only after the code, the dismiss callback and the listener are all set on the
        // helper.
        orderHelper?.startOrder()
    }

    /**
     * Playback resumes only when the dismiss callback reports true; false does nothing.
     */
    private fun onPlayerReadyChanged(ready: Boolean) {
        if (ready) {
            viewModel.onResume()
        }
    }

    /**
     * Wires each control button to its view model command. The seek bar reacts only to user drags,
     * so the progress that onPositionChanged sets in code does not seek the player again.
     */
    private fun bindControls(view: View) {
        view.findViewById<View>(R.id.btn_close).setOnClickListener { v ->
            onBackClicked(v)
        }
        view.findViewById<View>(R.id.btn_sections).setOnClickListener { v ->
            showIssueMenu(v)
        }
        view.findViewById<View>(R.id.btn_play_pause).setOnClickListener { v ->
            onPlayPauseClicked(v)
        }
        view.findViewById<View>(R.id.btn_next).setOnClickListener { v ->
            onNextClicked(v)
        }
        view.findViewById<View>(R.id.btn_previous).setOnClickListener { v ->
            onPreviousClicked(v)
        }
        view.findViewById<View>(R.id.btn_stop).setOnClickListener { v ->
            onStopClicked(v)
        }
        view.findViewById<View>(R.id.btn_fast_forward).setOnClickListener { v ->
            onForwardClicked(v)
        }
        val seekBar = seekBar
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                if (fromUser) {
                    // The seek bar works in seconds, the player in milliseconds
                    viewModel.seekPlayback(progress * 1000)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        val imageView = playIcon
        if (imageView != null) {
            imageView.setOnClickListener { v ->
                onMenuClicked(v)
            }
        }
        // The root consumes any touch its children leave unhandled, so touches do not pass through
        // to whatever lies under the player.
        view.setOnTouchListener { v, event -> consumeTouchEvent(v, event) }
    }

    private fun consumeTouchEvent(v: View?, event: MotionEvent?): Boolean {
        return true
    }

    private fun onDismissPrompt() {
        finishCancelled()
    }

    /**
     * Looks up the library item from the arguments and sets up the PDF renderer. It inserts a page
     * preview behind the switcher and caches the view references. The date argument is parsed as
     * an eight-digit year-month-day string in the US locale.
     */
    private fun bindViews(view: View) {
        val contentCode = args.getString("issue_cid")
        val issueDate = args.getString("issue_date")
        if (issueDate != null) {
            val date = SimpleDateFormat("yyyyMMdd", Locale.US).parse(issueDate)
            issueData =
                AppContainer.peekInstance().library
                    .findByCidAndDate(contentCode, date)
        }
        if (issueData != null && PdfDocument.isPDFSupported() && issueData?.isDownloaded() == true) {
            pdfRenderer = PdfDocumentController(issueData)
        }
        val valueOf = activity
        if (valueOf != null) {
            val page: RadioPagePreview
            // Without a content code the home-feed variant of the preview is used.
            if (contentCode == null) {
                page = HomeFeedRadioPagePreview(valueOf)
            } else {
                page = RadioPagePreview(valueOf)
            }
            preview = page
            // Both -1 values are MATCH_PARENT, so the preview fills the switcher's parent.
            page.layoutParams = RelativeLayout.LayoutParams(-1, -1)
            // Assigned only when an activity exists; without one, the switcher, the preview and
            // every gesture and transition stay inactive.
            viewSwitcher = view.findViewById<ViewSwitcher>(R.id.view_switcher)
            val parent = viewSwitcher?.parent
            if (parent is ViewGroup) {
                val container: ViewGroup? = parent
                // Index 0 makes the preview the first child, drawn beneath the switcher and the
                // controls.
                container?.addView(preview, 0)
            }
        }
        currentImage = view.findViewById<ImageView>(R.id.cover_image)
        playIcon = view.findViewById<ImageView>(R.id.btn_speed)
        articleText = view.findViewById<TextView>(R.id.publication_name)
        articleImage = view.findViewById<ImageView>(R.id.publication_logo)
        statusText = view.findViewById<TextView>(R.id.status_text)
        pager = view.findViewById<DotPager>(R.id.dot_pager)
        seekBar = view.findViewById<SeekBar>(R.id.seek_bar)
        timeText = view.findViewById<TextView>(R.id.elapsed_time)
    }

    /**
     * The view model is scoped to the activity, so it is shared with anything else on that
     * activity and outlives this controller. Each stream is routed to one handler, and all
     * observers are tied to lifecycleWrapper.
     */
    private fun observeViewModel() {
        viewModel = ViewModelProvider(
            requireActivity() as ViewModelStoreOwner,
            viewModelProvider
        ).get(PlaybackViewModel::class.java)
        viewModel.getInfoLiveData().observe(lifecycleWrapper, Observer { value ->
            onArticleChanged(value)
        })
        viewModel.getTypeLiveData().observe(lifecycleWrapper, Observer { value ->
            onModeChanged(value)
        })

        // The paused stream feeds onPlayingChanged and the playing stream feeds onPausedChanged.
        // For example, paused true shows ic_play and playing true shows ic_pause.
        var liveData: LiveData<Boolean> =
            Transformations.map(viewModel.getPausedLiveData()) { value -> value }

        liveData.observe(lifecycleWrapper, Observer { value ->
            onPlayingChanged(value)
        })
        liveData = Transformations.map(viewModel.getPlayingLiveData()) { value -> value }
        liveData.observe(lifecycleWrapper, Observer { value ->
            onPausedChanged(value)
        })
        viewModel.getReadyLiveData().observe(lifecycleWrapper, Observer { value ->
            onControlsVisibilityChanged(value)
        })

        viewModel.getPagesLiveData().observe(lifecycleWrapper, Observer { list ->
            onIssuesChanged(list)
        })

        viewModel.getPlayingFlag().observe(lifecycleWrapper, Observer { value ->
            onConnectionChanged(value)
        })
        viewModel.getDurationLiveData().observe(lifecycleWrapper, Observer { value ->
            onDurationChanged(value)
        })
        viewModel.getProgressLiveData().observe(lifecycleWrapper, Observer { value ->
            onPositionChanged(value)
        })
        viewModel.getRemainingLiveData().observe(lifecycleWrapper, Observer { value ->
            onTimeLeftChanged(value)
        })
        viewModel.getVolumeLiveData().observe(lifecycleWrapper, Observer { value ->
            onSpeedChanged(value)
        })
        viewModel.getPageLiveData().observe(lifecycleWrapper, Observer { value ->
            value?.let { showArticleInfo(it) }
        })

        viewModel.getArticleLiveData().observe(lifecycleWrapper, Observer { value ->
            onArticleEvent(value)
        })

        viewModel.getCoverLiveData().observe(lifecycleWrapper, Observer { value ->
            onCoverLoaded(value)
        })
        viewModel.getLoadedLiveData().observe(lifecycleWrapper, Observer { value ->
            onTimelineEnabledChanged(value)
        })
        viewModel.getLoadingFlag().observe(lifecycleWrapper, Observer { value ->
            onCheckTtsRequested(value)
        })
        viewModel.getBufferingFlag().observe(lifecycleWrapper, Observer { value ->
            onPromptRequested(value)
        })

        viewModel.getSessionLiveData().observe(lifecycleWrapper, Observer { value ->
            onServiceSelected(value)
        })

        viewModel.getErrorLiveData().observe(lifecycleWrapper, Observer { value ->
            showErrorAndClose(value)
        })
        viewModel.getTitleLiveData().observe(lifecycleWrapper, Observer { value ->
            updateStatus(value)
        })

        viewModel.observe(this)
    }

    /**
     * Items that are not IssueData are replaced by an empty IssueData.create(). The preview gets
     * the renderer, the library item and that issue data, and then the loading overlay is hidden.
     */
    private fun onArticleChanged(feedItem: FeedItem?) {
        val issueData: IssueData = (if (feedItem is IssueData) feedItem else IssueData.create())
        preview?.setSource(pdfRenderer, this.issueData, issueData)
        val findViewById = view?.findViewById<View>(R.id.loading_overlay)
        if (findViewById != null) {
            findViewById.visibility = View.GONE
        }
        // Gestures need both the content type and the article info; this handler and onModeChanged
        // each check for the other, so whichever arrives second attaches them.
        val issueType: ContentType? = viewModel.getTypeLiveData().value
        if (issueType != null) {
            attachGestures(issueType)
        }
    }

    private fun onModeChanged(contentType: ContentType) {
        val infoData: FeedItem? = viewModel.getInfoLiveData().value
        if (infoData != null) {
            attachGestures(contentType)
        }
    }

    private fun onPausedChanged(isPaused: Boolean?) {
        val imageView = view?.findViewById<ImageView>(R.id.btn_play_pause)
        if (imageView != null) {
            imageView.setImageResource(if (isPaused == true) R.drawable.ic_pause else R.drawable.ic_play)
        }
    }

    private fun onPlayingChanged(isPlaying: Boolean?) {
        val imageView = view?.findViewById<ImageView>(R.id.btn_play_pause)
        if (imageView != null) {
            imageView.setImageResource(if (isPlaying == true) R.drawable.ic_play else R.drawable.ic_pause)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so the spinner and the button swap
     * places without shifting the layout.
     */
    private fun onControlsVisibilityChanged(ready: Boolean?) {
        // The progress indicator takes the place of the play/pause button
        var loadingIndicator = view?.findViewById<View>(R.id.play_progress)
        if (loadingIndicator != null) {
            loadingIndicator.visibility = if (ready!!) View.VISIBLE else View.INVISIBLE
        }
        loadingIndicator = view?.findViewById<View>(R.id.btn_play_pause)
        if (loadingIndicator != null) {
            loadingIndicator.visibility = if (ready!!) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * The sections button stays hidden until a page list exists, but it keeps its space.
     */
    private fun onIssuesChanged(issues: List<*>?) {
        val anchorButton = view?.findViewById<View>(R.id.btn_sections)
        if (anchorButton != null) {
            anchorButton.visibility = if (issues == null) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Each true emission loads the issue again from this controller's arguments.
     */
    private fun onConnectionChanged(value: Boolean?) {
        if (value!!) {
            viewModel.loadIssue(args)
        }
    }

    /**
     * Sets the seek bar's range; onPositionChanged ignores positions above it.
     */
    private fun onDurationChanged(progressMax: Int?) {
        seekBar?.max = progressMax!!
    }

    /**
     * For example, with max 300, position 125 sets the progress and shows "2:05", while 305
     * changes nothing. With no seek bar the limit is 0.
     */
    private fun onPositionChanged(progress: Int?) {
        val position = progress!!
        if (position <= (seekBar?.max ?: 0)) {
            seekBar?.progress = position
            timeText?.text = formatTime(position)
        }
    }

    /**
     * Remaining time uses the same minutes:seconds format as elapsed time.
     */
    private fun onTimeLeftChanged(duration: Int?) {
        val counterText = view?.findViewById<TextView>(R.id.remaining_time)
        if (counterText != null) {
            counterText.text = formatTime(duration!!)
        }
    }

    /**
     * Only 50, 100 and 150 have their own icons; any other value, including null, shows the
     * default one.
     */
    private fun onSpeedChanged(volume: Int?) {
        playIcon?.setImageResource(
            when (volume) {
                50 -> R.drawable.ic_speed_50
                100 -> R.drawable.ic_speed_100
                150 -> R.drawable.ic_speed_150
                else -> R.drawable.ic_speed_default
            }
        )
    }

    /**
     * Shows the section panel at full opacity with the section title and the dot pager sized to
     * its articles. The subtitle comes from the controller's own title property, not from the
     * section, and is hidden when that is empty.
     */
    private fun showArticleInfo(event: RadioSection) {
        val infoPanel = view?.findViewById<View>(R.id.section_info)
        if (infoPanel != null) {
            infoPanel.visibility = View.VISIBLE
            // Alpha is reset because an earlier fade leaves the panel VISIBLE at alpha 0.
            infoPanel.alpha = 1.0f
            val titleView = infoPanel.findViewById<TextView>(R.id.section_title)
            if (titleView != null) {
                titleView.text = event.title
            }
            val subtitleView = infoPanel.findViewById<TextView>(R.id.section_subtitle)
            if (subtitleView != null) {
                subtitleView.text = title
                subtitleView.visibility =
                    if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
            }
            // Keep the section info on screen for a moment, then fade it out
            handler.removeCallbacksAndMessages(null)
            // After 2000 ms the panel fades linearly over 1000 ms. The removal just above restarts
            // this timer on each new section.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    fadeOutView(infoPanel)
                }
            }, 2000L)
            if (pager != null) {
                pager!!.setDotCount(event.articles?.size ?: 0, viewModel.getPageCount())
            }
        }
    }

    private fun fadeOutView(infoPanel: View) {
        val alpha = ObjectAnimator.ofFloat(infoPanel, "alpha", 1.0f, 0.0f).setDuration(1000L)
        alpha.interpolator = LinearInterpolator()
        alpha.start()
    }

    /**
     * A completed change rebinds the visible page in place. Any other reason fills the hidden
     * page, sets animations by reason and flips to it. In both cases the page's cover is cleared
     * and hidden until onCoverLoaded supplies a bitmap.
     */
    private fun onArticleEvent(event: ArticleChangedEvent) {
        var view: View? = null
        // A completed change updates the visible page, any other one prepares the next page
        if (event.reason == CompletedState.instance) {
            view = viewSwitcher?.currentView
        } else {
            view = viewSwitcher?.nextView
        }
        bindArticle(event.article)
        val titleView: TextView? = view?.findViewById<TextView>(R.id.article_title)
        if (titleView != null) {
            titleView.text = event.article.title
        }
        val imageView: ImageView? = view?.findViewById<ImageView>(R.id.cover_image)
        if (imageView != null) {
            imageView.setImageBitmap(null)
            imageView.visibility = View.GONE
        }
        // Repointed so the next cover bitmap lands on the page just bound.
        currentImage = imageView
        preview?.bindArticle(event.article)
        preview?.refreshIfNeeded()

        if (event.reason != CompletedState.instance) {
            applyTransitionFor(event)
            viewSwitcher?.showNext()
        }
        pager?.setCurrentItem(viewModel.getPageCount())
    }

    /**
     * A null cover hides the image; any bitmap shows it.
     */
    private fun onCoverLoaded(cover: Bitmap?) {
        if (currentImage != null) {
            currentImage!!.setImageDrawable(BitmapDrawable(cover))
            currentImage!!.visibility = if (cover != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Shows or hides the timeline section as the loaded flag changes.
     */
    private fun onTimelineEnabledChanged(hasPages: Boolean?) {
        val pager = view?.findViewById<View>(R.id.timeline)
        if (pager != null) {
            pager.visibility = if (hasPages!!) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sends the force-English command to the view model; the install argument does not change the
     * command.
     */
    private fun forceEnglishTts(install: Boolean) {
        viewModel.sendCommand("COMMAND_TTS_FORCE_ENGLISH")
    }

    private fun onCheckTtsRequested(loading: Boolean?) {
        if (loading == true) {
            // Consumed, so an observer that attaches later is not handed the same request again.
            viewModel.getLoadingFlag().value = false
            checkTtsData()
        }
    }

    /**
     * Uses the same reset-then-act pattern as the loading flag, so each request shows the TTS
     * prompt once.
     */
    private fun onPromptRequested(buffering: Boolean?) {
        if (buffering == true) {
            viewModel.getBufferingFlag().value = false
            showTtsPrompt()
        }
    }

    /**
     * Install starts the install flow with code 10000, cancel closes the player, and the neutral
     * button switches to English.
     */
    private fun showTtsPrompt() {
        showConfirmDialog(
            getStringRes(R.string.tts_prompt_message),
            getStringRes(R.string.tts_prompt_install),
            getStringRes(R.string.tts_prompt_use_english), Runnable { onInstallPositive() }, Runnable { onDismissPrompt() },

            Runnable { forceEnglishFallback() })
    }

    /**
     * The request's issue code and service start a new order.
     */
    private fun onServiceSelected(message: IssueRequest) {
        loadIssues(message.issueCode, message.service)
    }

    /**
     * Shows the error toast and closes on any emission; the Boolean value is not checked.
     */
    private fun showErrorAndClose(error: Boolean?) {
        Toast.makeText(activity, getStringRes(R.string.playback_error), Toast.LENGTH_LONG).show()
        finishCancelled()
    }

    private fun forceEnglishFallback() {
        forceEnglishTts(true)
    }

    private fun onInstallPositive() {
        requestTtsInstall(10000)
    }

    /**
     * After an install (10000) English is forced, and after a retry install (10001) the data is
     * checked again. For a check (10002), result code 1, the engine's voice-data-pass value,
     * forces English. Any other result offers an install whose result leads to a new check, so the
     * flow loops until the check passes or the user cancels.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            10000 -> forceEnglishTts(false)
            10001 -> checkTtsData()
            10002 -> if (resultCode == 1) {
                forceEnglishTts(false)
            } else {
                showConfirmDialog(getStringRes(R.string.tts_check_failed_message), getStringRes(R.string.tts_check_failed_install), null, Runnable { requestTtsInstall(10001) }, Runnable { finishCancelled() },

                    null)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Launch failures are only printed; no dialog follows, and the flow stops there.
     */
    private fun checkTtsData() {
        try {
            startActivityForResult(Intent("android.speech.tts.engine.CHECK_TTS_DATA"), 10002)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    /**
     * Minutes are not folded into hours. For example, 125 gives "2:05", 600 gives "10:00" and 3725
     * gives "62:05".
     */
    private fun formatTime(totalSeconds: Int): String {
        val minutes: Int = totalSeconds / 60
        val remainingSeconds: Int = totalSeconds % 60
        val builder = StringBuilder()
        builder.append(minutes)
        if (remainingSeconds < 10) {
            builder.append(":0")
        } else {
            builder.append(':')
        }
        builder.append(remainingSeconds)
        return builder.toString()
    }

    /**
     * Takes the section index from the popup and hands it to the view model's seek.
     */
    private fun selectArticle(position: Int) {
        viewModel.seekTo(position)
    }

    /**
     * Chooses the in/out animation pair by reason. Other reasons leave the previous pair in place,
     * and completed events never get here.
     */
    private fun applyTransitionFor(event: ArticleChangedEvent) {
        val reason = event.reason
        if (reason == PendingState.instance) {
            viewSwitcher?.setInAnimation(activity, R.anim.article_in_pending)
            viewSwitcher?.setOutAnimation(activity, R.anim.article_out_pending)
        } else if (reason == FailedState.instance) {
            viewSwitcher?.setInAnimation(activity, R.anim.article_in_failed)
            viewSwitcher?.setOutAnimation(activity, R.anim.article_out_failed)
        } else if (reason == ReadyState.instance) {
            applyAlternateTransition()
        } else if (reason == CancelledState.instance) {
            applyPlainTransition()
        }
    }

    /**
     * Takes the switcher's own context, so it works even without the controller's activity.
     */
    private fun applyPlainTransition() {
        if (viewSwitcher != null) {
            viewSwitcher!!.setInAnimation(viewSwitcher!!.context, R.anim.article_in_cancelled)
            viewSwitcher!!.setOutAnimation(viewSwitcher!!.context, R.anim.article_out_cancelled)
        }
    }

    private fun applyAlternateTransition() {
        if (viewSwitcher != null) {
            viewSwitcher!!.setInAnimation(viewSwitcher!!.context, R.anim.article_in_ready)
            viewSwitcher!!.setOutAnimation(viewSwitcher!!.context, R.anim.article_out_ready)
        }
    }

    companion object
}
