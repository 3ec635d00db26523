/*
 * Subclass of the edit dialog for picking one collection. It loads a filtered, sorted list from
 * the presenter, drops collections whose isAll() is true, and shows the rest in a
 * CollectionsAdapter. A pick arrives as a CollectionAction of type 4 on RxBus; the dialog is
 * dismissed and the collection goes to the listener. The primary button is kept invisible, and the
 * parent's deselect-button step is left out of showCollectionList.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CollectionsAdapter;
import com.evsanor.pressreader.android.reading.nativeflow.markers.CollectionAction;
import com.evsanor.pressreader.android.view.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class CollectionPickerDialog extends CollectionEditDialog {

    /**
     * When non-empty, rows can be swiped only if the signed-in user's profile id equals this
     * value.
     */
    private final String ownerName;
    private OnCollectionSelectedListener listener;
    /**
     * Collection marked with an icon in the list, matched by id.
     */
    private Collection currentCollection;

    public interface OnCollectionSelectedListener {
        void onCollectionSelected(Collection collection);
    }

    private void onRemoteSelect(CollectionAction action) {
        // Types other than 4 are ignored here; the parent's own handler still receives the same
        // events.
        if (action.getType() == 4) {
            dismiss();
            if (listener != null) {
                listener.onCollectionSelected(action.getCollection());
            }
        }
    }

    private void bindFilteredList(List<Collection> collections) {
        recyclerView.setVisibility(View.VISIBLE);
        // Replaces the parent's adapter field, so updateButtons and the parent's event handlers
        // use this adapter.
        adapter = new CollectionsAdapter(filterOwnCollections(collections)) {
            @Override
            protected boolean isItemSwipeable(Collection collection) {
                // With an owner name set, a row is swipeable only if a service and its user info
                // exist and the profile id matches; a null or empty owner name falls back to the
                // adapter's default.
                if (!TextUtils.isEmpty(ownerName)) {
                    UserInfo userInfo = service != null ? service.getUserInfo() : null;
                    return userInfo != null && ownerName.equals(userInfo.getUserProfileId());
                }
                return super.isItemSwipeable(collection);
            }

            @Override
            protected boolean showsIcon(Collection collection) {
                // Compared by id, so another instance with the same id is still marked; with no
                // current collection no row gets the icon.
                return currentCollection != null && collection.getId().equals(currentCollection.getId());
            }
        };
        recyclerView.setAdapter(adapter);
        showCollectionList();
        // Subscribed only after the adapter is in place, so type 4 events sent earlier are not
        // seen here.
        disposables.add(RxBus.getInstance().ofType(CollectionAction.class).subscribe(action -> onRemoteSelect(action)));
    }

    private void refreshFilteredList(List<Collection> collections) {
        adapter.updateCollections(filterOwnCollections(collections));
        showCollectionList();
    }

    /**
     * Builds a new list and leaves the input untouched; [All, Sports, News] with All reporting
     * isAll() becomes [Sports, News].
     */
    private List<Collection> filterOwnCollections(List<Collection> collections) {
        ArrayList<Collection> collectionList = new ArrayList<>();
        for (Collection collection : collections) {
            if (!collection.isAll()) {
                collectionList.add(collection);
            }
        }
        return collectionList;
    }

    public CollectionPickerDialog(Context context, Service service,
                                  String ownerName, Collection currentCollection) {
        // Calls the article constructor with null converter, names and article, so the presenter
        // is a CollectionsLoader and restricted mode stays off.
        super(context, service, null, null, null);
        this.ownerName = ownerName;
        this.currentCollection = currentCollection;
    }

    @Override
    protected void updateWindowSize() {
        Point deviceDimensions = DisplayUtils.getDisplaySize(getContext());
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.copyFrom(getWindow().getAttributes());
        // 90% of the screen width, capped at dialogWidth
        int dw = (int) (deviceDimensions.x * 0.9);
        mParams.width = dw > dialogWidth ? dialogWidth : dw;
        getWindow().setAttributes(mParams);
    }

    @Override
    protected void loadCollections() {
        // Asks for the filtered list with true and sorts it, instead of the parent's ready-made
        // adapter.
        disposables.add(presenter.sortCollections(presenter.getFilteredCollections(true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> bindFilteredList(list), this::showErrorDialog));
    }

    @Override
    protected void setPanelState(int createPanelVisibility, int selectPanelVisibility, int primaryBtnVisibility, int titleId) {
        super.setPanelState(createPanelVisibility, selectPanelVisibility, primaryBtnVisibility, titleId);
        // Whatever visibility the caller passes, the primary button ends up invisible; INVISIBLE
        // still keeps its layout space.
        primaryButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showCollectionList() {
        findViewById(ViewIds.loadingProgress).setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        updateButtons();
    }

    @Override
    protected void closeDialog() {
        dismiss();
    }

    @Override
    protected void showCreatePanel() {
        hideKeyboard();
        setPanelState(View.VISIBLE, View.GONE, View.VISIBLE, StringIds.selectCollection);
    }

    @Override
    protected void loadCollectionsForSelection() {
        // Same query as loadCollections, but pushes the result into the existing adapter instead
        // of building a new one.
        disposables.add(presenter.sortCollections(presenter.getFilteredCollections(true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> refreshFilteredList(list), this::showErrorDialog));
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        primaryButton.setVisibility(View.INVISIBLE);
        titleView.setText(StringIds.selectCollection);
    }

    /**
     * Returns the dialog typed as the parent class so calls can be chained.
     */
    public CollectionEditDialog setOnCollectionSelectedListener(OnCollectionSelectedListener listener) {
        this.listener = listener;
        return this;
    }
}
