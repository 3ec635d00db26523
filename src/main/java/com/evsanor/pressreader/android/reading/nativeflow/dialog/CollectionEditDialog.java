/*
 * Shows a screen-sized dialog that lists collections from a loader held in presenter. In it the
 * user can edit a collection's name and shared flag, confirm and remove a collection, or save a
 * selection set. onCreate inflates the layout, bindViews wires the click handlers and two RxBus
 * subscriptions, and loadCollections asks the presenter for an adapter and binds it. Each loader
 * call is an Rx stream observed on the main thread, and every subscription goes into the shared
 * disposables, which are cleared on dismiss. The public constructors pick the loader:
 * CollectionsLoader for an article, FilteredCollectionsLoader for an issue with selected pages.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.BookmarkCollectionsAdapter;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.BaseCollectionsLoader;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.CollectionsLoader;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.FilteredCollectionsLoader;
import com.evsanor.pressreader.android.reading.nativeflow.markers.CollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.markers.ArticleMarker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionEditDialog extends ScreenSizedDialog {

    /**
     * Pixel sizes computed once from dp when the class loads; updateWindowSize here reads only
     * dialogWidth.
     */
    protected static final int dialogWidth = DisplayUtils.dpToPx(450);
    protected static final int dialogHeight = DisplayUtils.dpToPx(700);

    private TextInputLayout nameInput;
    private CheckBox sharedCheckBox;
    private TextView statusText;
    protected TextView primaryButton;
    protected TextView titleView;

    private View selectPanel;
    private View createPanel;
    protected View deselectButton;
    private View expandButton;

    protected LinearLayout contentLayout;
    protected RecyclerView recyclerView;
    protected BookmarkCollectionsAdapter adapter;

    private TextView createButton;
    /**
     * volatile so a reference written on one thread is seen on others; null means no progress
     * dialog is being tracked.
     */
    protected volatile Dialog progressDialog;
    /**
     * Holds every subscription made by this dialog and its subclasses; onDismissed clears it so
     * pending results stop reaching a dismissed dialog.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    protected Service service;

    /**
     * Set by fillForm and sent to updateCollection on save; every setPanelState call resets it to
     * null.
     */
    private Collection selectedCollection;
    protected BaseCollectionsLoader presenter;
    private boolean restrictedMode;
    private Set<String> existingNames;

    private CollectionEditDialog(Context context, Service service, JsonElement converter, Set<String> existingNames) {
        super(context);
        this.service = service;
        this.existingNames = existingNames;
        // Only a non-null, non-empty name set turns restricted mode on; it changes how
        // updateButtons labels the primary button and whether showCollectionList reveals the
        // deselect button.
        restrictedMode = existingNames != null && existingNames.size() > 0;
        // The dismiss listener is registered here, before onCreate runs; presenter stays null
        // until the public constructor assigns it after this returns.
        setupListeners();
    }

    /**
     * Error path for loadCollectionDetails; the progress dialog is closed first so it is not left
     * open beside the error message.
     */
    private void handleError(final Throwable throwable) {
        dismissProgress();
        showErrorDialog(throwable);
    }

    /**
     * Only forgets the reference so the next showProgress builds a new dialog; the running request
     * is not disposed.
     */
    private void onProgressCancelled(DialogInterface dialog) {
        progressDialog = null;
    }

    /**
     * Saving an empty set clears the selection, and on success onDeleteSuccess closes the whole
     * dialog.
     */
    private void onDeselectClick(View view) {
        showProgress();
        deselectAll();
    }

    /**
     * Attached to expandButton: while the select panel is visible it switches to the create panel,
     * otherwise it closes the dialog.
     */
    private void onPrimaryClick(View view) {
        if (isSelectPanelVisible()) {
            showCreatePanel();
        } else {
            closeDialog();
        }
    }

    /**
     * Attached to primaryButton; saves the adapter's current selected set through
     * deleteCollections.
     */
    private void onDeleteClick(View view) {
        showProgress();
        deleteSelected();
    }

    /**
     * After a successful update it returns to the create panel and hides the content behind the
     * loading indicator; onCollectionsLoaded reverses this once the reload finishes.
     */
    private void onCollectionCreated(JsonElement response) {
        dismissProgress();
        showCreatePanel();
        findViewById(ViewIds.loadingProgress).setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        loadCollectionsForSelection();
    }

    private void onSaveFailed(Throwable throwable) {
        String errorMessage = throwable.getMessage();
        dismissProgress();
        // Only a message of exactly this text is replaced by the localized per-issue limit
        // message; any other message, null included, is shown as is.
        if ("BookmarkLimitPerIssueExceeded".equals(errorMessage)) {
            errorMessage = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.bookmarkLimitPerIssueExceeded);
        }
        AppContainer.peekInstance().getCacheProvider().createMessageDialog(getContext(), AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.collectionSaveError), errorMessage).show();
    }

    private void onSaveClick(View view) {
        // Trimmed first, so a name made only of spaces counts as empty and no request is sent; "
        // Sports " is sent as "Sports".
        String name = nameInput.getEditText().getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getContext().getString(StringIds.collectionNameRequired));
            return;
        }
        showProgress();
        disposables.add(presenter.updateCollection(selectedCollection, name, sharedCheckBox.isChecked())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onCollectionCreated(response), throwable -> onSaveFailed(throwable))
        );
    }

    private void onAddClick(View view) {
        // Attached to statusText; asks for confirmation of selectedCollection and, once its
        // details load, switches to the create panel.
        confirmAction(selectedCollection, () -> showCreatePanel());
    }

    private void onRefreshEvent(ArticleMarker marker) {
        updateButtons();
    }

    private void onSelectionEvent(CollectionAction action) {
        // Type 0 asks for confirmation of the carried collection, 1 clears the form, 3 loads the
        // collection into the form, 5 refreshes the buttons; other types are ignored here.
        switch (action.getType()) {
            case 0:
                confirmAction(action.getCollection(), null);
                break;
            case 1:
                resetForm();
                break;
            case 3:
                fillForm(action.getCollection());
                break;
            case 5:
                updateButtons();
                break;
        }
    }

    /**
     * Runs when the presenter delivers its adapter; adapter is null until then, which
     * updateButtons checks.
     */
    private void bindAdapter(BookmarkCollectionsAdapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
        showCollectionList();
    }

    private void onCollectionsLoaded(List<Collection> collections) {
        adapter.updateCollections(collections);
        showCollectionList();
    }

    private void onDismissed(DialogInterface dialog) {
        // clear() disposes the subscriptions but keeps the container usable; the adapter is
        // disposed only if one was ever bound.
        disposables.clear();
        if (adapter != null) {
            adapter.dispose();
        }
    }

    private void resetForm() {
        // Through setPanelState this also drops selectedCollection, so callers that need it must
        // set it afterwards.
        setPanelState(View.GONE, View.VISIBLE, View.GONE, StringIds.editCollection);
        nameInput.getEditText().setText(null);
        nameInput.setError(null);
        statusText.setVisibility(View.GONE);
    }

    private void deleteSelected() {
        deleteCollections(getSelectedCollections());
    }

    private void fillForm(Collection collection) {
        // resetForm must run first because it nulls selectedCollection; assigning it last keeps
        // the new value. statusText shows only for collections whose type is 2.
        resetForm();
        statusText.setVisibility(collection.getType() == 2 ? View.VISIBLE : View.GONE);
        nameInput.getEditText().setText(collection.getName());
        nameInput.setError(null);
        sharedCheckBox.setChecked(collection.isPublic());
        selectedCollection = collection;
    }

    private void deleteCollections(Set<Collection> collections) {
        // Runs the save on the io scheduler and delivers the result on the main thread, where the
        // callbacks touch views.
        disposables.add(presenter.saveSelection(collections)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onDeleteSuccess(), throwable -> onDeleteFailed(throwable))
        );
    }

    private void deselectAll() {
        deleteCollections(new HashSet<Collection>());
    }

    private void confirmAction(Collection collection, Runnable onSuccess) {
        // Passing false makes attachCollection show the confirmation alert first; onSuccess may be
        // null.
        attachCollection(collection, onSuccess, false);
    }

    private void setupListeners() {
        setOnDismissListener(dialog -> onDismissed(dialog));
    }

    /**
     * Two-step flow: with shouldConfirm false it only shows an alert whose positive button calls
     * back here with true; with true it shows progress, loads the collection details, and on
     * success removes the collection from the list and runs onSuccess. The cancel button just
     * closes the alert.
     */
    private void attachCollection(Collection collection, Runnable onSuccess, boolean shouldConfirm) {
        if (!shouldConfirm) {
            new AlertDialog.Builder(getContext(), StyleIds.alertDialogTheme)
                    .setTitle(StringIds.delete)
                    .setMessage(StringIds.deleteCollectionConfirmation)
                    .setPositiveButton(StringIds.delete, (dialog, which) -> onConfirmAttach(collection, onSuccess, dialog, which))
                    .setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss())
                    .create().show();
        } else {
            showProgress();
            disposables.add(presenter.loadCollectionDetails(collection)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onAttachSuccess(collection, onSuccess, response), throwable -> handleError(throwable))
            );
        }
    }

    private Set<Collection> getSelectedCollections() {
        // Reads the selection straight from the bound adapter.
        return adapter.getSelectedCollections();
    }

    private boolean isSelectPanelVisible() {
        return selectPanel.getVisibility() == View.VISIBLE;
    }

    private void onDeleteSuccess() {
        dismissProgress();
        // dismiss also fires onDismissed, which releases subscriptions and the adapter.
        dismiss();
    }

    private void onDeleteFailed(Throwable ex) {
        dismissProgress();
        showErrorDialog(ex);
    }

    private void onConfirmAttach(Collection collection, Runnable onSuccess, DialogInterface dialog, int which) {
        dialog.dismiss();
        attachCollection(collection, onSuccess, true);
    }

    private void onAttachSuccess(Collection collection, Runnable onSuccess, JsonElement response) {
        dismissProgress();
        ((BookmarkCollectionsAdapter) recyclerView.getAdapter()).removeCollection(collection);
        if (onSuccess != null) {
            onSuccess.run();
        }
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

    /**
     * First load: the presenter supplies a ready adapter, which bindAdapter installs before
     * revealing the list.
     */
    protected void loadCollections() {
        disposables.add(presenter.getCollectionViewModel()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter -> bindAdapter(adapter), this::showErrorDialog));
    }

    protected void setPanelState(int createPanelVisibility, int selectPanelVisibility, int primaryBtnVisibility, int titleId) {
        // Every panel change forgets the form's collection, so a later save does not target
        // contents from an earlier panel.
        selectedCollection = null;
        createPanel.setVisibility(createPanelVisibility);
        selectPanel.setVisibility(selectPanelVisibility);
        primaryButton.setVisibility(primaryBtnVisibility);
        titleView.setText(titleId);
    }

    protected void showCollectionList() {
        findViewById(ViewIds.loadingProgress).setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // In restricted mode the deselect button is made visible here; this class does not hide it
        // again.
        if (restrictedMode) {
            deselectButton.setVisibility(View.VISIBLE);
        }
        updateButtons();
    }

    protected void closeDialog() {
        dismiss();
    }

    protected void showCreatePanel() {
        // Hides the keyboard before switching so it does not stay over the new panel.
        hideKeyboard();
        setPanelState(View.VISIBLE, View.GONE, View.VISIBLE, StringIds.collections);
    }

    /**
     * Reload after a save; unlike loadCollections it pushes a new list into the existing adapter
     * instead of replacing it.
     */
    protected void loadCollectionsForSelection() {
        disposables.add(presenter.getCollections()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onCollectionsLoaded(list), this::showErrorDialog));
    }

    protected void updateButtons() {
        // Returning early until an adapter is bound means RxBus events that arrive before the
        // first load change nothing.
        if (adapter == null) {
            return;
        }
        boolean selected = getSelectedCollections().size() > 0;
        // Normal mode: the label is Save, enabled with the active colour only when at least one
        // collection is selected.
        if (!restrictedMode) {
            primaryButton.setText(StringIds.save);
            primaryButton.setEnabled(selected);
            primaryButton.setTextColor(getContext().getResources()
                    .getColor(selected ? ColorIds.buttonActive : ColorIds.buttonDisabled));
        } else {
            // Restricted mode: the button is disabled whenever canSelect returns true or the
            // presenter has no selection mode; otherwise it is enabled and reads Save with a
            // selection or Delete without one. Example: no selection, canSelect false, selection
            // mode on gives an enabled Delete button in the destructive colour.
            boolean restricted = presenter.canSelect(getSelectedCollections());
            primaryButton.setText(selected ? StringIds.save : StringIds.delete);
            primaryButton.setEnabled(restricted || !presenter.hasSelectionMode() ? false : true);
            primaryButton.setTextColor(getContext().getResources()
                    .getColor(restricted || !presenter.hasSelectionMode()
                            ? ColorIds.buttonDisabled : selected ? ColorIds.buttonActive : ColorIds.buttonDestructive));
        }
    }

    protected void dismissProgress() {
        // Works with no progress dialog present; the field is cleared either way so showProgress
        // builds a new one next time.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Error consumer for both list loads, and called by handleError and onDeleteFailed; shows the
     * throwable's message under the generic error title.
     */
    protected void showErrorDialog(Throwable ex) {
        AppContainer.peekInstance().getCacheProvider().createMessageDialog(getContext(), AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.error), ex.getMessage()).show();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) AppContainer.peekInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the RecyclerView's window token, so bindViews must have run.
        imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
    }

    protected void showProgress() {
        // A progress dialog that is already showing is reused, so overlapping requests show one
        // spinner.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = AppContainer.peekInstance().getCacheProvider().createProgressDialog(getContext(), "", AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.pleaseWait), true, true, null);
        progressDialog.setCanceledOnTouchOutside(true);
        // Cancelling only drops the reference through onProgressCancelled.
        progressDialog.setOnCancelListener(dialog -> onProgressCancelled(dialog));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, and views must be bound
        // before loadCollections, which fills recyclerView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        setContentView(inflater.inflate(ResIdsMain.collectionsDialog, null));
        bindViews();
        loadCollections();
    }

    protected void bindViews() {
        // Fields are mapped to layout IDs whose names differ, for example statusText to
        // deleteButton and primaryButton to applyButton; the click wiring below follows the
        // fields.
        createPanel = findViewById(ViewIds.listPanel);
        selectPanel = findViewById(ViewIds.editPanel);
        createButton = findViewById(ViewIds.saveButton);
        statusText = findViewById(ViewIds.deleteButton);
        expandButton = findViewById(ViewIds.backButton);
        primaryButton = findViewById(ViewIds.applyButton);
        titleView = findViewById(ViewIds.dialogTitle);
        deselectButton = findViewById(ViewIds.clearButton);
        deselectButton.setOnClickListener(view -> onDeselectClick(view));
        nameInput = findViewById(ViewIds.nameInput);
        sharedCheckBox = findViewById(ViewIds.sharedCheckBox);
        recyclerView = findViewById(ViewIds.collectionsList);
        contentLayout = findViewById(ViewIds.collectionsContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        createButton.setText(AppContainer.peekInstance().getAppContext().getString(StringIds.save).toUpperCase());
        statusText.setText(AppContainer.peekInstance().getAppContext().getString(StringIds.delete).toUpperCase());

        expandButton.setOnClickListener(view -> onPrimaryClick(view));
        primaryButton.setOnClickListener(view -> onDeleteClick(view));
        createButton.setOnClickListener(view -> onSaveClick(view));
        statusText.setOnClickListener(view -> onAddClick(view));

        // Both bus subscriptions go into disposables, so they end when the dialog is dismissed.
        disposables.add(RxBus.getInstance().ofType(ArticleMarker.class).subscribe(marker -> onRefreshEvent(marker)));
        disposables.add(RxBus.getInstance().ofType(CollectionAction.class).subscribe(action -> onSelectionEvent(action)));
    }

    /**
     * Article-based dialog: collections come from a CollectionsLoader built for the given article.
     */
    public CollectionEditDialog(Context context, Service service, JsonElement converter, Set<String> existingNames,
                                Article article) {
        this(context, service, converter, existingNames);
        this.presenter = new CollectionsLoader(service, article, converter, existingNames);
    }

    /**
     * Issue-based dialog: the selected pages are copied into a new HashSet, so later changes to
     * the caller's set do not reach the loader.
     */
    public CollectionEditDialog(Context context, Service service, JsonElement converter, Set<String> existingNames, Issue issue, Set<Integer> selectedPages,
                                com.evsanor.pressreader.android.reading.nativeflow.model.Issue selection) {
        this(context, service, converter, existingNames);
        this.presenter = new FilteredCollectionsLoader(service, issue, new HashSet<>(selectedPages),
                selection, converter, existingNames);
    }
}
