/*
 * Fluent builder that chooses and configures the article view implementation. Setters only store
 * values, except that the constructor and setItem resolve the service from the account, so
 * whichever of setItem and setService is called last decides the service. build picks
 * ArticleActionsPopup for the native flow, which is the default, or SmartPopupWindow after
 * setSmartFlow(true). It then registers the listener on the result.
 */
package com.evsanor.pressreader.android.articleview;

import android.app.Activity;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleActionsPopup;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;

public class ArticleViewBuilder {

    private final Activity activity;
    private Service service;
    private MyLibraryItem libraryItem;
    private ArticleListener listener;
    private boolean nativeFlow;
    private ArticleHtmlController.ViewMode mode;
    private Issue issue;
    private ActionsConfig actionsConfig;

    public ArticleViewBuilder(Activity activity) {
        this.activity = activity;
        nativeFlow = true;
        // Defaults to the account's current service, so build works without setService.
        service = AppContainer.peekInstance().getAccount().getCurrentService();
    }

    public ArticleViewBuilder setMode(ArticleHtmlController.ViewMode mode) {
        this.mode = mode;
        return this;
    }

    public ArticleViewBuilder setItem(MyLibraryItem item) {
        libraryItem = item;
        if (item != null) {
            // A non-null item replaces the service with the one named by the item, or the account
            // default; a null item keeps the current service.
            service = AppContainer.peekInstance().getAccount().getServiceOrDefault(item.getServiceName());
        }
        return this;
    }

    public ArticleViewBuilder setIssue(Issue issue) {
        this.issue = issue;
        return this;
    }

    public ArticleViewBuilder setActionsConfig(ActionsConfig actionsConfig) {
        this.actionsConfig = actionsConfig;
        return this;
    }

    public ArticleViewBuilder setService(Service service) {
        this.service = service;
        return this;
    }

    public ArticleViewBuilder setSmartFlow(boolean smart) {
        // Stored inverted: smart true means nativeFlow false.
        nativeFlow = !smart;
        return this;
    }

    public ArticleViewBuilder setListener(ArticleListener listener) {
        this.listener = listener;
        return this;
    }

    public ArticleFlowView build() {
        ArticleFlowView articleFlowView;
        if (nativeFlow) {

            // With no item and no explicit config, the issue's library item is adopted along with
            // its service, so the popup gets item-based restrictions. This writes to the builder's
            // own fields, so a later build call sees the adopted item.
            if (libraryItem == null && actionsConfig == null) {
                if (issue != null && issue.getLibraryItem() != null) {
                    libraryItem = issue.getLibraryItem();
                    service = AppContainer.peekInstance().getAccount().getServiceOrDefault(libraryItem.getServiceName());
                }
            }

            // With an item, the popup gets the item and service, and any actionsConfig set on the
            // builder is not passed. Otherwise it gets the issue, the service and actionsConfig,
            // which may be null.
            if (libraryItem != null) {
                articleFlowView = new ArticleActionsPopup(activity, mode, libraryItem, service);
            } else {
                articleFlowView = new ArticleActionsPopup(activity, mode, issue, service, actionsConfig);
            }

        } else {
            // The smart flow uses only the activity, item and service. Mode, issue and
            // actionsConfig are not passed, and the issue fallback above is not applied.
            articleFlowView = new SmartPopupWindow(activity, libraryItem, service);
        }
        articleFlowView.addListener(listener);
        return articleFlowView;
    }
}
