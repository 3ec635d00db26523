/*
 * Keeps one article post draft as Gson JSON in the private file "post_draft_cache", together with
 * two user-provider flags, setSaveOfflinePostDraft and setPostOfflinePost. Online calls go through
 * PostService, and local steps run only after a call completes. Offline calls write the file and
 * set the flags instead. Each public method checks connectivity when it is called.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.article.model.ArticleDraft;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.PostService;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.FileOutputStream;
import java.io.IOException;

public class PostDraftStore {

    public Single<ArticleDraft> loadDraft(Service service) {
        if (NetworkMonitor.isNetworkConnected()) {
            return PostService.getPosts(service);
        } else {
            // Offline, the draft comes only from the file; if the file has never been written,
            // openFileInput throws and the Single fails.
            return readDraft();
        }
    }

    public Single<ArticleDraft> readDraft() {
        return readDraftText().map(s -> new Gson().fromJson(s, ArticleDraft.class));
    }

    public Completable uploadDraft(Service service, ArticleDraft draft) {
        if (NetworkMonitor.isNetworkConnected()) {
            // After a successful publish, the file is deleted and both flags are cleared; if
            // publishing fails, nothing local changes.
            return PostService.publishPost(service, draft).doOnComplete(this::deleteDraft);
        } else {
            // Offline, the draft is written and the pending-post flag is set; the save flag keeps
            // its value.
            return Completable.fromAction(() -> saveDraftAndMarkPending(draft));
        }
    }

    public Completable publishDraft(Service service, ArticleDraft draft) {
        if (NetworkMonitor.isNetworkConnected()) {
            // After a successful update, the sent draft is written to the file and both flags are
            // cleared.
            return PostService.updatePost(service, draft).doOnComplete(() -> saveDraftAndReset(draft));
        } else {
            // Offline, the save flag is set and the pending-post flag is cleared, so at most one
            // of the two is left on by this path.
            return Completable.fromAction(() -> saveDraftAsPending(draft));
        }
    }

    private Single<String> readDraftText() {
        return Single
                .fromCallable(() -> StreamUtils
                        .readStream(AppContainer
                                .peekInstance()
                                .getAppContext()
                                .openFileInput("post_draft_cache"))
                        .toString());
    }

    private void writeDraft(ArticleDraft modelDraft) throws IOException {
        FileOutputStream fos = AppContainer.peekInstance()
                .getAppContext()
                .openFileOutput("post_draft_cache", Context.MODE_PRIVATE);
        try {
            // MODE_PRIVATE replaces any earlier draft rather than appending. The bytes use the
            // default charset, which must match the one readStream uses when reading them back.
            fos.write(new Gson().toJson(modelDraft).getBytes());
        } finally {
            fos.close();
        }
    }

    private void resetDraftFlags() {
        AppContainer.peekInstance().getUserProvider().setSaveOfflinePostDraft(false);
        AppContainer.peekInstance().getUserProvider().setPostOfflinePost(false);
    }

    private void deleteDraft() {
        AppContainer.peekInstance().getAppContext().deleteFile("post_draft_cache");
        resetDraftFlags();
    }

    private void saveDraftAndMarkPending(ArticleDraft draft) throws IOException {
        writeDraft(draft);

        AppContainer.peekInstance().getUserProvider().setPostOfflinePost(true);
    }

    private void saveDraftAndReset(ArticleDraft draft) throws IOException {
        writeDraft(draft);
        resetDraftFlags();
    }

    private void saveDraftAsPending(ArticleDraft draft) throws IOException {
        writeDraft(draft);
        AppContainer.peekInstance().getUserProvider().setSaveOfflinePostDraft(true);
        AppContainer.peekInstance().getUserProvider().setPostOfflinePost(false);
    }
}
