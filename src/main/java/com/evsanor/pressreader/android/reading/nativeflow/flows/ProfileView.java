/*
 * Shows a user's profile feed as an article list. When the profile belongs to the signed-in user,
 * it adds a menu button and lets that user upload a background photo. showProfile sets the list up
 * and decides whether the profile is the user's own, and that choice controls whether the menu
 * button shows. uploadPhoto reads the chosen image and sends it to the social profile API. While
 * it runs, a spinner takes the menu button's place, and setLoading swaps the two. The base flow
 * menu is turned off for this view.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.PopupMenu;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsDimen;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ProfileFeedSource;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.model.UserInfo;
import pdf.odyssey.PdfDocumentController;

import java.io.InputStream;

public class ProfileView extends FlowBlockListView {

    /**
     * The popup menu button. It is hidden at first, because isOwnProfile is false until
     * showProfile runs.
     */
    private final View menuButton3;
    private final ProgressBar progressBar;
    private boolean isOwnProfile;

    public ProfileView(NativeSmartFlow host,
                       FlowCallbacks flowListener,
                       PdfDocumentController pdfDocumentController,
                       PageSizer pageSizer) {
        super(host,
                ArticleHtmlController.ViewMode.Profile,
                flowListener,
                pdfDocumentController,
                pageSizer);
        menuButton3 = findViewById(ViewIds.profileMenuButton);
        menuButton3.setVisibility(isOwnProfile ? VISIBLE : GONE);
        menuButton3.setOnClickListener(this::onPageSliderClicked);
        progressBar = findViewById(ViewIds.uploadProgress);
        // Colours the indeterminate spinner solid white while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isMenuAvailable() {
        return false;
    }

    /**
     * Builds a fresh popup on each tap, anchored on the profile menu button and filled from the
     * profile menu resource.
     */
    private void onPageSliderClicked(View v) {
        PopupMenu popup = new PopupMenu(getContext(), menuButton3);
        popup.getMenuInflater().inflate(ResIdsDimen.profileMenu, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onMenuItemSelected);
        popup.show();
    }

    /**
     * Returns true for every item, so the menu treats each click as handled, including items that
     * match neither case.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menuSettings) {
            flowCallback.onSettingsOpened();
        } else if (item.getItemId() == ViewIds.menuEmptyState) {
            flowCallback.showEmptyState();
        }
        return true;
    }

    private void onImageUploaded(String imagePath) {
        onPhotoSaved(imagePath);
    }

    /**
     * Hides the spinner and shows the menu button again, so a failed upload puts the controls
     * back.
     */
    private void onUploadError(Throwable error) {
        setLoading(false);
        error.printStackTrace();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        menuButton3.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void onPhotoSaved(String imagePath) {
    }

    /**
     * An empty profile id stands for the user's own profile. In that case, the navigation icon
     * opens the app menu through the nested router, if one is found. A non-empty id counts as the
     * user's own only when it equals the service's profile id, and that check is reached only when
     * the id is non-empty.
     */
    public void showProfile(Service service, String profileId, String profileName) {
        boolean isNavigable = TextUtils.isEmpty(profileId);
        if (isNavigable) {
            setNavigationIcon(DrawableIds.profileNavIcon, false, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Router nestedRouter = ScreenNavigator.findNestedRouter(getContext());
                    if (nestedRouter != null) {
                        AppContainer.peekInstance().getThemeHolder().openMenu(nestedRouter);
                    }
                }
            });
        }

        UserInfo info = service.getUserInfo();
        isOwnProfile = isNavigable || (info != null && profileId.equals(info.getUserProfileId()));
        menuButton3.setVisibility(isOwnProfile ? VISIBLE : GONE);
        toolbar.setBackgroundResource(ColorIds.flowBackground);
        recyclerView.setPadding(0, 0, 0, 0);
        ProfileFeedSource source = new ProfileFeedSource(service, profileId, profileName);
        adapter = new ArticleListAdapter(
                source,
                flowCallback,
                pdfController,
                pageSizer,
                mode,
                true,
                null
        );
        recyclerView.setAdapter(adapter);
        menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * If the URI cannot be opened, the failure is logged and the spinner is hidden at once.
     * Otherwise the stream is sent as a JPEG background image for the current service, and the
     * result is handled on the main thread.
     */
    public void uploadPhoto(Uri imageUri) {
        setLoading(true);
        InputStream stream = null;
        try {
            stream = getContext().getContentResolver().openInputStream(imageUri);
        } catch (Exception ex) {
            Logger.error("NativeSmartFlow", ex.getMessage());
            setLoading(false);
        }

        if (stream != null) {
            disposables.add(
                    SocialProfileApi.setBackgroundImage(AppContainer.peekInstance().getAccount().getCurrentService(),
                            "image/jpeg",
                            stream,
                            null
                    )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onImageUploaded,
                                    this::onUploadError
                            )
            );
        }
    }


}
