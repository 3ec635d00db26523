/*
 * Shows one article natively and keeps its header, text and images in step with loads,
 * translations and scrolling. loadArticle resets the scroll and toolbars, picks the header image
 * in bindHeader, fills the title and source line and builds the body. For an incomplete article it
 * then fetches the rest and rebuilds the same views, and onArticleShown reports onPageLoaded
 * either way. Two fields hold the article: article is what is drawn, previousArticle is what was
 * loaded, and setTranslation and reloadArticle both start from the latter. Network requests live
 * in loads, cleared by each loadArticle and by release, while the text size subscription lives in
 * events only while the view is attached, and reading time runs on a ViewTimer that resumeReading
 * and pauseReading drive and release flushes.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.net.ArticleRequests;
import com.evsanor.pressreader.android.core.resources.LanguageCatalog;
import com.evsanor.pressreader.android.core.tracking.ViewTimer;
import com.evsanor.pressreader.android.core.tracking.model.ArticleEvent;
import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.view.AvatarView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import pdf.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.List;

/**
 * Native view of one article: header image, title, source line, text and the remaining images.
 * An incomplete article is completed from the server, and a chosen language replaces the text with
 * the translated article. The hosting toolbar follows the scrolling once setupCoordinator ran.
 */
public class ArticleDetailsView extends FrameLayout implements ArticleLanguageProvider {

    /**
     * What the reader asks of the host from an article view.
     */
    public interface ArticleListener {
        void onShare(Article article);

        void onOpenArticle(Article article, int x, int y, View view, boolean interactive);

        /**
         * Reported by the popup variant's close button.
         */
        void onScrollEnd();

        void onBookmarkToggle(Article article);

        void onHighlight(Article article);

        /**
         * Sent by loadArticle when a comment was passed, right after the load starts and without
         * waiting for the completion request.
         */
        void onCommentsOpen(Article article);

        /**
         * Sent once per load when the content is shown, whether the completion request succeeded,
         * failed or was not needed.
         */
        void onPageLoaded(Article article);

        void onOpinionClick(Opinion opinion);

        /**
         * Sent by close, which the navigation icon of the non-popup view triggers.
         */
        void onBackPressed();

        void onCommentAdded(AddCommentViewFlow flow);

        void onCommentsClosed();

        void onSearch(SearchQuery query);

        void onRetry();

        void onRelatedArticle(Article article);

        void onHomeFeedSection(HomeFeedSection section);

        void onRecommend(Article article);

        /**
         * Receives Loading, then Success or Failure, always paired with the loaded article rather
         * than the translated one.
         */
        void onTranslationLoaded(Resource<Boolean> resource, Article article);
    }

    /**
     * The article view shown as a card over the list: its close button slides it away.
     */
    public static class PopupArticleDetailsView extends ArticleDetailsView {
        public PopupArticleDetailsView(Context context, AttributeSet attrs, Toolbar toolbar, View bottomToolbar, LifecycleOwner lifecycleOwner) {
            super(context, attrs, toolbar, bottomToolbar, lifecycleOwner);
        }

        /**
         * Replaces the base back press with onScrollEnd; with no listener set, the button does
         * nothing.
         */
        @Override
        protected void close() {
            if (listener != null) {
                listener.onScrollEnd();
            }
        }
    }

    /**
     * Filled by the app component's inject call in the constructor, so it stays null in edit mode.
     */
    AdViewFactory adViewFactory;

    protected final LifecycleOwner lifecycleOwner;
    /**
     * Either the host's toolbar or the layout's own; setupCoordinator may replace it, and
     * resetHeader, the navigation icon and the scroll handler all act on whichever one is current.
     */
    protected Toolbar toolbar;
    /**
     * May be null; when set, it slides down while the toolbar slides up, and resetHeader returns
     * it to zero.
     */
    protected View bottomToolbar;
    /**
     * Every call on it is guarded by a null check, so the view also works without a host listener.
     */
    protected ArticleListener listener;

    /**
     * The article currently drawn; setTranslation swaps it for the translated one, and a failed or
     * original-language request swaps previousArticle back in.
     */
    protected Article article;
    /** The article as loaded, before any translation replaced it. */
    protected Article previousArticle;
    /**
     * Needed for both completing and translating; when it is null, both requests are skipped.
     */
    protected Service service;
    /**
     * Images drawn below the text: all of the article's blocks except the header one, rebuilt by
     * bindHeader.
     */
    protected List<ImageBlock> images = new ArrayList<>();
    /**
     * The header block; loadArticle takes it from the caller and bindHeader replaces a null with
     * the primary or largest block, so reloadArticle keeps the same header.
     */
    protected ImageBlock selectedBlock;

    protected NestedScrollView scrollContainer;
    protected ImageView headerImage;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView metaView;
    protected View authorContainer;
    protected TextView authorNameView;
    protected TextView authorDetailView;
    protected AvatarView avatarView;
    protected LinearLayout contentContainer;
    protected View footerView;
    protected TranslationBadgeView translationBadge;

    private PdfDocumentController pdfController;
    private boolean newspaperMode;
    private String explicitHashtag;
    /**
     * Defaults to TextView; loadArticle keeps the current mode when it is passed null.
     */
    private ArticleHtmlController.ViewMode mode = ArticleHtmlController.ViewMode.TextView;
    /**
     * The language asked for; loadArticle clears it and setTranslation sets it before its request
     * ends.
     */
    private LanguageCatalog.Language translation;

    /**
     * Null in edit mode, which is why every reading method checks it first.
     */
    private ViewTimer readingTracker;
    /**
     * Pending article requests; clearing them on each loadArticle and on release disposes their
     * subscriptions, so a late reply cannot redraw over a newer article.
     */
    private final CompositeDisposable loads = new CompositeDisposable();
    /**
     * Bus subscriptions, held only between attach and detach.
     */
    private final CompositeDisposable events = new CompositeDisposable();

    public ArticleDetailsView(Context context, AttributeSet attrs, Toolbar toolbar, View bottomToolbar, LifecycleOwner lifecycleOwner) {
        super(context, attrs);
        this.lifecycleOwner = lifecycleOwner;
        this.bottomToolbar = bottomToolbar;

        // The layout comes from getLayoutId, so a subclass can inflate its own layout; the lookups
        // below return null for ids that layout lacks, and the methods that draw check each view
        // before using it.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        // A host without its own toolbar gets the one in this view's layout.
        this.toolbar = toolbar != null ? toolbar : (Toolbar) findViewById(R.id.toolbar);
        scrollContainer = findViewById(R.id.scroll_container);
        headerImage = findViewById(R.id.article_image);
        titleView = findViewById(R.id.article_title);
        subtitleView = findViewById(R.id.article_subtitle);
        metaView = findViewById(R.id.article_meta);
        authorContainer = findViewById(R.id.author_container);
        authorNameView = findViewById(R.id.author_name);
        authorDetailView = findViewById(R.id.author_detail);
        avatarView = findViewById(R.id.author_avatar);
        contentContainer = findViewById(R.id.article_content);
        footerView = findViewById(R.id.article_footer);
        translationBadge = findViewById(R.id.translation_badge);

        // Injection and the reading timer need the running app, which the layout editor preview
        // does not provide, so both are skipped there.
        if (!isInEditMode()) {
            AppContainer.peekInstance().getAppComponent().inject(this);
            readingTracker = new ViewTimer(ReadingBatch.createArticles(), AppContainer.peekInstance().getSecurityProvider());
        }
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised.
     */
    protected int getLayoutId() {
        return R.layout.article_details_view;
    }

    public ArticleListener getListener() {
        return listener;
    }

    public void setListener(ArticleListener listener) {
        this.listener = listener;
    }

    public Article getArticle() {
        return article;
    }

    public ArticleHtmlController.ViewMode getMode() {
        return mode;
    }

    /**
     * Returns the same value as getMode.
     */
    public ArticleHtmlController.ViewMode getViewMode() {
        return mode;
    }

    public PdfDocumentController getPdfController() {
        return pdfController;
    }

    public void setPdfController(PdfDocumentController pdfController) {
        this.pdfController = pdfController;
    }

    public boolean getNewspaperMode() {
        return newspaperMode;
    }

    public void setNewspaperMode(boolean newspaperMode) {
        this.newspaperMode = newspaperMode;
    }

    public String getExplicitHashtag() {
        return explicitHashtag;
    }

    public void setExplicitHashtag(String explicitHashtag) {
        this.explicitHashtag = explicitHashtag;
    }

    /**
     * Shows the article. block is the image shown in the header (the article's primary or largest
     * one when null). A comment opens the article's comments once shown; a language loads the
     * translation.
     */
    public void loadArticle(Article article, Service service, Comment comment, ImageBlock block,
                            ArticleHtmlController.ViewMode mode, LanguageCatalog.Language translation) {
        // Drops any completion or translation still pending for the earlier article before the
        // fields change.
        loads.clear();
        this.article = article;
        this.previousArticle = article;
        this.service = service;
        this.selectedBlock = block;
        // A new load starts untranslated; the translation argument is applied at the end through
        // setTranslation.
        this.translation = null;
        if (mode != null) {
            this.mode = mode;
        }
        // A null article still clears the pending loads and fields but leaves the drawn views as
        // they were and notifies no one.
        if (article == null) {
            return;
        }

        // Header first (scroll and toolbars reset, image picked), then the text views and the
        // body; onHeaderReady fires once they show the article as it stands now.
        resetHeader();
        bindHeader();
        updateArticleViews();
        buildContentBlocks();
        onHeaderReady();

        // Only an incomplete article that has a service and a name is fetched; the reply goes to
        // copyFrom on the same Article and the views are rebuilt, while a failed request still
        // ends in onArticleShown.
        if (!article.isComplete() && service != null && !TextUtils.isEmpty(article.getName())) {
            loads.add(ArticleRequests.getArticle(service, article.getName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(full -> {
                        article.copyFrom(full);
                        bindHeader();
                        updateArticleViews();
                        buildContentBlocks();
                        onArticleShown();
                    }, error -> onArticleShown()));
        } else {
            onArticleShown();
        }

        if (comment != null && listener != null) {
            listener.onCommentsOpen(article);
        }
        // Runs after the completion request is queued, and both go through loads, so the next
        // loadArticle or release cancels both.
        if (translation != null) {
            setTranslation(translation);
        }
    }

    /**
     * The shared end of every load path: subclasses get onContentReady before the listener hears
     * onPageLoaded.
     */
    private void onArticleShown() {
        onContentReady();
        if (listener != null && article != null) {
            listener.onPageLoaded(article);
        }
    }

    public void reloadArticle() {
        // Read before loadArticle sets translation to null, so the language being shown is applied
        // again after the reload.
        LanguageCatalog.Language current = translation;
        // Starts from the loaded article with the same service, header block and mode, and without
        // a comment, so the comments are not opened again.
        loadArticle(previousArticle, service, null, selectedBlock, mode, current);
    }

    /**
     * Stops pending loads; the view can be loaded again afterwards.
     */
    public void release() {
        // The tracker is flushed but not paused; the header image request is cleared on the same
        // application-level Glide manager that started it.
        loads.clear();
        if (readingTracker != null) {
            readingTracker.flush();
        }
        if (headerImage != null) {
            Glide.with(getContext().getApplicationContext()).clear(headerImage);
        }
    }

    /**
     * Starts (or continues) timing the reading of the shown article; the pager calls it for the
     * article that became current.
     */
    public void resumeReading() {
        if (readingTracker == null || article == null) {
            return;
        }
        // An event is created only when the tracker has none, so resuming after a pause continues
        // the same event.
        if (readingTracker.getEvent() == null) {
            ArticleEvent event = new ArticleEvent();
            String sourceLanguage = article.getSource() != null ? article.getSource().getLanguage() : null;
            String translatedLanguage = getTranslatedLanguageIso();
            // One item for the root article; the language passed is the chosen translation's code,
            // falling back to the source's language, which also goes in as the next argument.
            event.addItem(article.getRootArticleId(), 0, 1f, 1f, true,
                    translatedLanguage != null ? translatedLanguage : sourceLanguage, sourceLanguage, null);
            readingTracker.startEvent(event);
            readingTracker.resetStartTime();
        }
        readingTracker.resume();
    }

    /**
     * Stops counting reading time while another article is current.
     */
    public void pauseReading() {
        if (readingTracker != null) {
            readingTracker.pause();
        }
    }

    /**
     * Picks the header block: the caller's, else the primary, else the largest, and removes it
     * from images. For example, with no block given and blocks A (primary) and B, A fills the
     * header and only B is drawn below the text.
     */
    private void bindHeader() {
        images = article.getAllBlocks();
        ImageBlock imageBlock = selectedBlock != null ? selectedBlock : article.getPrimaryBlock();
        if (imageBlock == null) {
            imageBlock = article.findLargestBlock();
        }
        if (imageBlock != null) {
            images.remove(imageBlock);
        }
        selectedBlock = imageBlock;
        // Sized to the view's width, or to the display width before the first layout.
        updateImageSize(getImageMaxWidth());
        // Always passes true here, so the navigation icon is the cross.
        updateToolbarIcon(true);
    }

    /**
     * Brings the header back to its first state: scrolled to the top, toolbars shown.
     */
    protected void resetHeader() {
        // Setting the translations to zero undoes the offsets applied by the scroll listener from
        // setupCoordinator.
        if (scrollContainer != null) {
            scrollContainer.scrollTo(0, 0);
        }
        if (toolbar != null) {
            toolbar.setTranslationY(0);
        }
        if (bottomToolbar != null) {
            bottomToolbar.setTranslationY(0);
        }
    }

    /** Called once the header shows the article; the content may still be loading. */
    protected void onHeaderReady() {
    }

    /** Called once the article's whole content is shown. */
    protected void onContentReady() {
    }

    protected int getImageMaxWidth() {
        // Before the first layout getWidth is 0, so the display width is used; on a 1080 px wide
        // screen the header then gets 1080 px.
        return getWidth() > 0 ? getWidth() : DisplayUtils.getDisplaySize(getContext()).x;
    }

    /**
     * Sizes the header image to maxWidth at the block's proportions and loads it; without a block
     * the header image is hidden.
     */
    protected void updateImageSize(int maxWidth) {
        if (headerImage == null) {
            return;
        }
        ImageBlock block = selectedBlock;
        // A block without a url hides the header the same way as no block at all.
        if (block == null || TextUtils.isEmpty(block.getUrl())) {
            headerImage.setVisibility(GONE);
            return;
        }
        PageRegion rect = block.getRect();
        ViewGroup.LayoutParams params = headerImage.getLayoutParams();
        // Keeps the block's proportions: a 600 by 400 rect at a width of 1080 gives 1080 * 400 /
        // 600 = 720. Without a usable rect, the layout params stay as they are.
        if (rect != null && rect.width > 0 && params != null) {
            params.width = maxWidth;
            params.height = maxWidth * rect.height / rect.width;
            headerImage.setLayoutParams(params);
        }
        headerImage.setVisibility(VISIBLE);
        // Loaded through the application context, so the request is not tied to an activity;
        // release clears it.
        Glide.with(getContext().getApplicationContext()).load(block.getUrl()).into(headerImage);
    }

    /**
     * The navigation icon closes the article: a cross for a closing view, else a back arrow.
     */
    protected void updateToolbarIcon(boolean close) {
        if (toolbar == null) {
            return;
        }
        toolbar.setNavigationIcon(close ? R.drawable.ic_close : R.drawable.ic_arrow_back);
        // The click goes to close, which the popup variant overrides.
        toolbar.setNavigationOnClickListener(v -> close());
    }

    protected void close() {
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    /**
     * Title (the lead block), subtitle (the header block) and the source line (publication and
     * date, formatted as the feed cards do) of the current article.
     */
    protected void updateArticleViews() {
        if (article == null) {
            return;
        }
        if (titleView != null) {
            // A missing lead gives an empty title, while the subtitle is hidden when it is empty.
            titleView.setText(article.getLead() != null ? article.getLead().getText() : "");
            TextStyles.instance.setTitleSize(titleView);
        }
        if (subtitleView != null) {
            String subtitle = article.getHeader() != null ? article.getHeader().getText() : null;
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        }
        if (metaView != null) {
            String source = article.getSource() != null ? article.getSource().getTitle() : null;
            // The date is the issue date when there is a source, otherwise the author's post time,
            // otherwise null.
            CharSequence date = article.getSource() != null ? ArticleCardBinder.INSTANCE.formatIssueDate(getContext(), article.getSource())
                    : article.getAuthor() != null ? ArticleCardBinder.INSTANCE.formatPostTime(getContext(), article.getAuthor().getCreated()) : null;
            // Joined with a middle dot only when both parts exist: source S and date D give "S ·
            // D"; when one is empty, the other shows alone.
            metaView.setText(TextUtils.isEmpty(source) ? date : TextUtils.isEmpty(date) ? source : source + " · " + date);
        }
        // Hidden when the article has no author; this method never makes it visible again.
        if (authorContainer != null && article.getAuthor() == null) {
            authorContainer.setVisibility(GONE);
        }
    }

    /**
     * The summary, one paragraph per text line, then the article's other images.
     */
    protected void buildContentBlocks() {
        if (contentContainer == null || article == null) {
            return;
        }
        // Cleared first because this runs again after completion, after each translation state
        // change and after each text size change.
        contentContainer.removeAllViews();
        TextBlock lead = article.getSummary();
        // An empty summary or an empty line adds no paragraph.
        if (lead != null && !TextUtils.isEmpty(lead.getText())) {
            addParagraph(lead.getText());
        }
        for (String line : article.getLines()) {
            if (!TextUtils.isEmpty(line)) {
                addParagraph(line);
            }
        }
        int maxWidth = getImageMaxWidth();
        // Each remaining image is as wide as the header image and, through adjustViewBounds, as
        // tall as its content at that width; blocks without a url are skipped.
        for (ImageBlock image : images) {
            if (image == null || TextUtils.isEmpty(image.getUrl())) {
                continue;
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            contentContainer.addView(imageView, new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            Glide.with(getContext().getApplicationContext()).load(image.getUrl()).into(imageView);
        }
    }

    /**
     * Styled through TextStyles, so the rebuild on a text size change picks up the new size;
     * paragraphs sit 12 dp apart.
     */
    private void addParagraph(String text) {
        TextView paragraph = new TextView(getContext());
        paragraph.setText(text);
        TextStyles.instance.styleBody(paragraph);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = DisplayUtils.dpToPx(12);
        contentContainer.addView(paragraph, params);
    }

    /**
     * Lets the host toolbar (and bottom bar) slide away while the article scrolls down and come
     * back when it scrolls up.
     */
    public void setupCoordinator(Toolbar toolbar) {
        // A null toolbar keeps the current one, either the constructor's or the layout's own.
        if (toolbar != null) {
            this.toolbar = toolbar;
        }
        if (scrollContainer == null) {
            return;
        }
        // The cast picks NestedScrollView's listener type for the lambda, and setting it replaces
        // any earlier listener on the container.
        scrollContainer.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) -> {
            int dy = y - oldY;
            if (this.toolbar != null) {
                // The toolbar moves up by the scroll delta and stays between minus its height and
                // 0, while the bottom bar moves down by the same delta and stays between 0 and its
                // height. For example, a 150 px toolbar at 0 scrolled down by 40 moves to -40, and
                // after 200 more it stops at -150.
                float top = this.toolbar.getTranslationY() - dy;
                this.toolbar.setTranslationY(Math.max(-this.toolbar.getHeight(), Math.min(0, top)));
            }
            if (bottomToolbar != null) {
                float bottom = bottomToolbar.getTranslationY() + dy;
                bottomToolbar.setTranslationY(Math.max(0, Math.min(bottomToolbar.getHeight(), bottom)));
            }
        });
    }

    /**
     * The view as it looks now, for the page change animation; null before it is laid out.
     */
    public Bitmap createSnapshot() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // A full-size ARGB_8888 bitmap takes width * height * 4 bytes, about 8 MB for 1080 by
        // 1920.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Replaces the text with the article in that language; the article's own language brings the
     * original back, and so does a failed load (over which the badge tells the failure). The badge
     * and the listener follow the load.
     */
    public void setTranslation(LanguageCatalog.Language language) {
        // Without a loaded article nothing changes, not even the stored language.
        if (language == null || previousArticle == null) {
            return;
        }
        // Stored before the request, so getTranslatedLanguageIso reports it while loading and
        // reloadArticle repeats it.
        translation = language;
        // The original language restores previousArticle without a request and reports a Success
        // holding false, against true for a loaded translation.
        if (language.code != null && language.code.equals(previousArticle.getOriginalLanguage())) {
            showTranslated(previousArticle, new Resource.Success<>(false, false));
            return;
        }
        // Without a service the language stays stored, but neither the request nor the badge
        // change happens.
        if (service == null) {
            return;
        }
        // The badge and the listener see Loading first; each outcome then goes through
        // showTranslated.
        notifyTranslation(new Resource.Loading<Boolean>(null, false));
        // Looked up by display name and language code; the request sits in loads, so a new
        // loadArticle or release cancels it, and a failure redraws the original with the error
        // message in a Failure.
        loads.add(ArticleRequests.getCachedArticle(service, previousArticle.getDisplayName(), language.code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(translated -> showTranslated(translated, new Resource.Success<>(true, false)),
                        error -> showTranslated(previousArticle, new Resource.Failure<Boolean>(String.valueOf(error.getMessage()), true, null, false))));
    }

    /**
     * Only the title, source line and body are redrawn; the header image stays the one picked for
     * the loaded article.
     */
    private void showTranslated(Article shown, Resource<Boolean> state) {
        article = shown;
        updateArticleViews();
        buildContentBlocks();
        notifyTranslation(state);
    }

    private void notifyTranslation(Resource<Boolean> state) {
        setTranslationBadge(state);
        // The listener always receives previousArticle, never the translated article.
        if (listener != null && previousArticle != null) {
            listener.onTranslationLoaded(state, previousArticle);
        }
    }

    public void setTranslationBadge(Resource<Boolean> resource) {
        if (translationBadge != null) {
            translationBadge.updateState(resource);
        }
    }

    @Override
    public String getTranslatedLanguageIso() {
        // The code of the language asked for, even while its load is pending or after it failed.
        return translation != null ? translation.code : null;
    }

    @Override
    public void onLanguageSelected(LanguageCatalog.Language language) {
        // A choice in the language picker goes straight to setTranslation.
        setTranslation(language);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The text follows the reader's text size changes while shown.
        events.add(RxBus.getInstance().ofType(TextStyles.TextSizeChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> buildContentBlocks()));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the text size updates only; pending loads are left for release or the next
        // loadArticle.
        events.clear();
        super.onDetachedFromWindow();
    }
}
