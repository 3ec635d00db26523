/*
 * Static entry points that open a newspaper issue or a document, and order the issue first when
 * the library has no usable copy. A usable copy is an item found by cid and date that is neither
 * synced nor processing. openOrOrderWithCallback sends a usable copy to openOrWait. Otherwise it
 * looks up the publication and runs an IssueOpenRequest, and after a successful fullscreen order
 * it calls openWhenReady. openOrWait may first go through the activity's mobile-data dialog.
 * openWhenReady opens the item through an access check only when the item is purchased and may use
 * the current network.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.content.Intent;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.AccessChecker;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ActivityResultRouter;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.publications.model.Document;

import java.util.Date;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class OpenNewspaperHelper {
    public static void openDocument(Document document) {
        MyLibraryItem item = getOrCreateDocumentItem(document);
        // Only signals a load for the document item; this method does not start the reader.
        item.notifyLoad(false);
    }

    /**
     * Any item found by cid and date, whatever its state, prevents an order. If it is synced or
     * processing, openExistingIssue then does nothing, so the call has no effect.
     */
    public static void openOrOrder(BaseActivity activity, NewspaperInfo paper, boolean offline, boolean interactive) {
        MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(paper.cid, paper.date);
        if (item != null) {
            if (interactive) {
                openExistingIssue(activity, paper.cid, paper.date);
            }
        } else {
            openWithRequest(activity,
                    new IssueOpenRequest.Builder(paper)
                            .setInteractive(interactive)
                            .setPreview(offline));
        }
    }

    public static void openDocumentInReader(BaseActivity activity, Document document) {
        MyLibraryItem item = getOrCreateDocumentItem(document);
        item.notifyLoad(false);
        Intent intent = AppContainer.peekInstance().getThemeHolder().createItemIntent(item);
        activity.startActivity(intent);
    }

    /**
     * Returns without doing anything when the paper is null, no item is found, the item has no
     * purchase date, or the item is not downloading while on mobile data without mobile
     * permission.
     */
    private static void openWhenReady(Activity activity, NewspaperInfo paper, Runnable callback) {
        if (paper == null) return;

        final MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(paper.cid, paper.date);

        if (item == null ||
                item.getPurchaseDate() == null ||
                (!item.isDownloading() && NetworkMonitor.shouldUseMobileData() && !item.isMobileAllowed())) {
            return;
        }

        AccessChecker.checkAccess(activity, null, item, new OpenItemAction(item, paper, activity, callback));
    }

    public static void openExistingIssue(BaseActivity activity, String cid, Date date) {
        final MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(cid, date);
        if (item != null && !item.isSynced() && !item.isProcessing()) {
            // Only cid and date are set here, so no article id or page number reaches the reader.
            NewspaperInfo paper = new NewspaperInfo();
            paper.cid = cid;
            paper.date = date;
            openOrWait(activity, paper, item, null);
        }
    }

    public static void openInfo(BaseActivity activity, NewspaperInfo paper) {
        openWithRequest(activity, new IssueOpenRequest.Builder(paper));
    }

    public static void openWithRequest(BaseActivity activity, IssueOpenRequest.Builder builder) {
        openOrOrderWithCallback(activity, builder, null);
    }

    public static void openOrOrderWithCallback(BaseActivity activity, final IssueOpenRequest.Builder builder, Runnable callback) {
        final NewspaperInfo paper = builder.paper;
        MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(paper.cid, paper.date);
        if (item != null && !item.isSynced() && !item.isProcessing()) {
            openOrWait(activity, paper, item, callback);
        } else {
            AppContainer.peekInstance().getCatalogMetaProvider().observeFirstByCid(paper.cid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(publicationOptional -> {
                        Publication publication = publicationOptional.getValue();
                        if (publication != null) {
                            // builder.paper is this same object, so filling the date here is also
                            // seen by applyOptions and by openWhenReady. When the catalog has no
                            // publication for the cid, nothing at all happens.
                            paper.date = paper.date == null ? publication.issueDate : paper.date;
                            IssueOpenRequest request = AppContainer.peekInstance().createArticleController(activity);
                            request.setCid(publication.getCid())
                                    .applyOptions(builder)
                                    .setDate(paper.date)
                                    .setService(AppContainer.peekInstance().getAccount().findByName(paper.serviceName))
                                    .setListener((result) -> {
                                        Logger.info("OpenNewspaperHelper", "Order completed for " + publication.getCid());
                                        // The item is opened only after a successful order of a
                                        // fullscreen request. A pending home request is still
                                        // consumed even when the order fails.
                                        if (result && builder.fullscreen) {
                                            Logger.info("OpenNewspaperHelper", "Opening My Library Item");
                                            openWhenReady(activity, paper, callback);
                                        }
                                        if (AppContainer.peekInstance().getUserProvider().isHomeRequested()) {
                                            AppContainer.peekInstance().getUserProvider().setHomeRequested(false);
                                            if (activity instanceof ActivityResultRouter) {
                                                Router router = ScreenNavigator.findRouter(activity);
                                                AppContainer.peekInstance().getThemeHolder().openHomeRoot(router);
                                            }
                                        }
                                    });
                            request.start();
                        }
                    });
        }
    }

    private static void openOrWait(final BaseActivity activity, final NewspaperInfo paper, final MyLibraryItem item, final Runnable callback) {
        // Opens directly when the item is downloading, when there is no activity or it is
        // finishing, when not on mobile data, or when mobile data is allowed. In every other case
        // the dialog path is used, and openWhenReady still checks the mobile-data rule again
        // before opening.
        if (item.isDownloading() || activity == null || activity.isFinishing() || !NetworkMonitor.shouldUseMobileData() || item.isMobileAllowed()) {
            openWhenReady(activity, paper, callback);
        } else {
            activity.runOrShowDialog(new Runnable() {
                @Override
                public void run() {
                    openWhenReady(activity, paper, callback);
                }
            }, item);
        }
    }

    private static MyLibraryItem getOrCreateDocumentItem(Document document) {
        // The lookup is case-insensitive on "doc_id_" followed by the document id.
        MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase("doc_id_" + document.getId());

        if (item == null || item.isSynced() || item.isProcessing()) {
            item = new DocumentLibraryItem(document);
            item.setPublicationType(Publication.PublicationType.Document);
            // The database insert comes first, so the item already carries its row id when it is
            // added to the in-memory library.
            item.setRowId(MyLibraryItemDbAdapter.insert(item));
            AppContainer.peekInstance().getLibrary().addItem(item);
        }

        return item;
    }
}
