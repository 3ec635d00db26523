/*
 * Shows a shared bookmark as a card with the owner's name and avatar and the bookmarked pages, and
 * opens it as an Issue when the click area is tapped. Before it can lay out the pages, bindModel
 * needs the publication's reading direction. It uses the catalog entry found for the bookmark's
 * first cid when there is one; otherwise it fetches the page set, then the issue info, and reads
 * Newspaper.IsRightToLeft from that. In each of these cases bindIssue does the actual view
 * binding. All asynchronous work goes into disposables, which bind() clears along with the images.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.core.net.PageSetService;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageSetRequest;
import com.evsanor.pressreader.android.reading.nativeflow.model.Bookmark;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSetView;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.AvatarView;

import pdf.odyssey.PdfDocumentController;

import io.reactivex.functions.Consumer;
import io.reactivex.Single;

public class IssueCardHolder extends FlowItemHolder<ArticleItem> {

    private TextView titleView;
    private PageSetView pageSetView;
    private AvatarView avatarView;
    private View clickArea;

    /**
     * Holds the direction lookup and the RxBus subscription of the current bind; bind() clears it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Service service;

    private IssueCardHolder(View view) {

        super(view);

        titleView = view.findViewById(ViewIds.bookmark_owner_name);
        pageSetView = view.findViewById(ViewIds.page_set);
        avatarView = view.findViewById(ViewIds.avatar);
        clickArea = view.findViewById(ViewIds.click_area);
    }

    /**
     * Needs isRightToLeft before the pages can be laid out, which is why bindModel may call it
     * only after a network round trip.
     */
    private void bindIssue(final Bookmark bookmark, boolean isRightToLeft, final FlowCallbacks callbacks, PageSizer pageSizer)
    {
        titleView.setText(bookmark.getOwnerNickname());

        pageSetView.setPages(bookmark.getPages(), bookmark.getMaxPageHeight(), isRightToLeft, callbacks, pageSizer);

        avatarView.setAvatar(bookmark.getOwnerNickname(), bookmark.getOwnerPhotoUrl());

        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Issue is built at click time from the bookmark and the service stored by the
                // latest bindModel.
                Issue issue = new Issue(bookmark, service);

                callbacks.onItemClicked(issue, clickArea);
            }
        });
    }

    public static IssueCardHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.item_issue, parent, false);
        return new IssueCardHolder(view);
    }

    @Override
    public void bind()
    {
        pageSetView.clearImages();
        GlideRequestCleaner.clearView(itemView.getContext(), avatarView);

        // Clearing disposes any lookup still pending from the previous item. A disposed
        // subscription no longer delivers, so a late response cannot call bindIssue with an old
        // bookmark for this holder.
        disposables.clear();
    }

    @Override
    public void bindModel(final Service service, ArticleItem item, final FlowCallbacks callbacks, PdfDocumentController controller, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode)
    {
        // Stored before any binding because the click handler in bindIssue reads this field.
        this.service = service;
        final Bookmark bookmark = item.getModel();

        // The catalog lookup uses getFirstCid, while the fallback request below uses getCid.
        Publication publication = AppContainer.peekInstance()
                .getCatalogMetaProvider()
                .findByCid(bookmark.getFirstCid());
        if (publication != null) {
            bindIssue(bookmark, publication.isRightToLeft(), callbacks, pageSizer);
        } else {
            // Two chained calls: the page set response gives the issue id in its 'issue' field,
            // and getIssueInfo then loads that issue's info.
            disposables.add(PageSetService.getPageSet(service, bookmark.getCid())
                    .flatMap(new Function<JsonElement, Single<JsonElement>>() {
                        @Override
                        public Single<JsonElement> apply(JsonElement jsonElement) {
                            return IssueApi.getIssueInfo(service, jsonElement.getAsJsonObject().get("issue").getAsString());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonElement>() {
                        @Override
                        public void accept(JsonElement jsonElement) {
                            // Example: a response with Newspaper.IsRightToLeft set to true lays
                            // the pages out right to left.
                            boolean isRightToLeft = jsonElement.getAsJsonObject().get("Newspaper")
                                    .getAsJsonObject().get("IsRightToLeft").getAsBoolean();
                            bindIssue(bookmark, isRightToLeft, callbacks, pageSizer);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            // A failure in either call still binds the card, with the pages laid
                            // out left to right.
                            bindIssue(bookmark, false, callbacks, pageSizer);
                        }
                    }));
        }

        // Page set requests are subscribed to but not handled here
        disposables.add(RxBus.getInstance()
                .ofType(PageSetRequest.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(request -> {}));
    }
}
