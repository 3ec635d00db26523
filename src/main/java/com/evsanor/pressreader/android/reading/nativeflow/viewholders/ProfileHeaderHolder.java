/*
 * Builds the header card of a profile flow from the publisher data of a PublicationItem: name, job
 * title, location, social links, cover, avatar, follow controls, counter rows and a preview of the
 * collections. The constructor inflates one counter row per Section2 value. bindModel stores the
 * service and item, registers an attach listener that listens for NamedValue events on RxBus while
 * the view is attached, and then runs the bind helpers in order. A follow tap only starts a
 * SocialProfileApi request. The visible follow state changes later, when the bus event arrives and
 * bindButtons runs again. A collection tap opens the collection when the network is up, and
 * otherwise shows a list dialog with no tap actions.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.NamedValue;
import com.evsanor.pressreader.android.core.glide.transform.TopCropInsideTransformation;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.PublicationItem;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CollectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.ItemPickerDialog;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.markers.CollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.SocialNetworksView;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.AvatarView;
import com.evsanor.pressreader.android.view.ButtonEx;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;
import com.evsanor.pressreader.android.view.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pdf.odyssey.PdfDocumentController;

/**
 * Header row of a profile flow. It shows the profile text, cover, avatar, follow controls, counter
 * rows and up to three collections. bindModel must run before any click handler, because they all
 * read item.
 */
public class ProfileHeaderHolder extends FlowItemHolder<PublicationItem> {

    /**
     * The declaration order is load-bearing. The constructor adds one row per constant in this
     * order, and bindCounter and setRowVisible find a row by ordinal(). Reordering the constants
     * moves labels and counts onto other rows.
     */
    private enum Section2 {
        following,
        followers,
        collections,
        isPrivate
    }

    /**
     * Wraps one row of the counters container. Every Section2 row uses it, including the private
     * row, whose label text is never set here.
     */
    private static class CollectionRowHolder extends RecyclerView.ViewHolder {

        public final TextView countView;
        public final TextView labelView;

        private CollectionRowHolder(View itemView) {
            super(itemView);
            this.countView = itemView.findViewById(ViewIds.count);
            this.labelView = itemView.findViewById(ViewIds.label);
        }
    }

    private final TextView titleView;
    private final TextView nameView;
    private final AvatarView avatarView;
    private final ImageView coverView;
    private final TextView subtitleView;
    private final View lockView;
    private final View publicView;
    private final ButtonEx followButton;
    private final View unfollowView;
    private final SocialNetworksView socialNetworksView;
    /**
     * Holds one entry per Section2 value in ordinal order. It is filled once in the constructor
     * and never rebuilt on rebind.
     */
    private List<CollectionRowHolder> rows = new ArrayList<>();
    private final TextView collectionsCountView;
    private final View moreView;
    private final ViewGroup collectionsContainer;

    /**
     * Set by bindModel. Every bind helper, dialog adapter and click handler reads it, so none of
     * them may run before the first bindModel.
     */
    private PublicationItem item;
    /**
     * The RxBus subscription made in onViewAttachedToWindow. It is disposed on detach.
     */
    private Disposable disposable;
    private View.OnAttachStateChangeListener attachListener;
    /**
     * Passed to SocialProfileApi when the follow button is tapped.
     */
    private Service service;

    /**
     * Private; callers get instances through create, which inflates the profile header layout.
     */
    private ProfileHeaderHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(ViewIds.profile_title);
        nameView = itemView.findViewById(ViewIds.profile_name);
        avatarView = itemView.findViewById(ViewIds.profile_avatar);
        coverView = itemView.findViewById(ViewIds.profile_cover);
        subtitleView = itemView.findViewById(ViewIds.profile_subtitle);
        lockView = itemView.findViewById(ViewIds.profile_locked);
        publicView = itemView.findViewById(ViewIds.profile_public);
        socialNetworksView = itemView.findViewById(ViewIds.social_networks);
        followButton = itemView.findViewById(ViewIds.follow_button);
        followButton.setTextAllCaps(true);
        unfollowView = itemView.findViewById(ViewIds.unfollow_view);
        ViewGroup rowsContainer = itemView.findViewById(ViewIds.profile_counters);
        collectionsCountView = itemView.findViewById(ViewIds.collections_count);
        moreView = itemView.findViewById(ViewIds.collections_more);
        collectionsContainer = itemView.findViewById(ViewIds.collections_container);
        // The rows are added to both the container and the list in enum order, so a list index
        // equals an ordinal. Each row starts GONE and is shown only by bindCounter or
        // setRowVisible.
        for (Section2 section : Section2.values()) {
            View rowView;
            if (section == Section2.isPrivate) {
                // The private row uses its own layout and gets no label text.
                rowView = LayoutInflater.from(this.itemView.getContext())
                        .inflate(ResIdsMain.profile_private_row, rowsContainer, false);
            } else {
                rowView = LayoutInflater.from(this.itemView.getContext())
                        .inflate(ResIdsMain.profile_counter_row, rowsContainer, false);
            }
            rowsContainer.addView(rowView);
            CollectionRowHolder row = new CollectionRowHolder(rowView);
            rows.add(row);
            if (section.equals(Section2.following)) row.labelView.setText(StringIds.following);
            else if (section.equals(Section2.followers)) row.labelView.setText(StringIds.followers);
            else if (section.equals(Section2.collections)) row.labelView.setText(StringIds.collections);
            else {
                section.equals(Section2.isPrivate);
            }
            rowView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the title text from the publisher's public info. With no position the title is
     * hidden. With a position and no company, the position alone is shown. With both, the two are
     * formatted into one string, e.g. "Editor" and "Daily News" go through
     * profile_title_at_company.
     */
    private void bindInfo() {
        String title = item.getSource().publisher.nickname;
        nameView.setText(title);
        String positionTitle = item.getSource().publisher.publicInfo.title;
        String company = item.getSource().publisher.publicInfo.company;
        // Visibility is reset to VISIBLE first because a recycled holder may still have it GONE
        // from an earlier profile.
        titleView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(positionTitle)) {
            titleView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(company)) {
            titleView.setText(positionTitle);
        } else {
            titleView.setText(itemView.getContext().getString(StringIds.profile_title_at_company, positionTitle, company));
        }
        String subtitle = item.getSource().publisher.location;
        // The same reset is needed for the location line: an empty location hides it, and anything
        // else shows it.
        subtitleView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        // Each publicInfo field is handed to its own slot in SocialNetworksView as it is, with no
        // checks here.
        socialNetworksView.bindFacebook(item.getSource().publisher.publicInfo.facebook);
        socialNetworksView.bindGooglePlus(item.getSource().publisher.publicInfo.google);
        socialNetworksView.bindTwitter(item.getSource().publisher.publicInfo.twitter);
        socialNetworksView.bindWebsite(item.getSource().publisher.publicInfo.website);
        socialNetworksView.bindPhone(item.getSource().publisher.publicInfo.tel);
        socialNetworksView.bindEmail(item.getSource().publisher.publicInfo.email);
    }

    /**
     * The list comes from followStats.followers, and a pick is forwarded to
     * callbacks.onLinkClicked. No reference to the dialog is kept.
     */
    private void showFollowersDialog(Context context, FlowCallbacks callbacks) {
        new ItemPickerDialog(context, item.getName(), StringIds.followers, item.getSource().followStats.followers, callbacks::onLinkClicked);
    }

    /**
     * Mirrors showFollowersDialog but uses followStats.follows and the "following" title.
     */
    private void showFollowingDialog(Context context, FlowCallbacks callbacks) {
        new ItemPickerDialog(context, item.getName(), StringIds.following, item.getSource().followStats.follows, callbacks::onLinkClicked);
    }

    /**
     * Lists all collections in a dialog, and tapping a row opens that collection and closes the
     * dialog.
     */
    private void showCollectionsDialog(Context context, FlowCallbacks callbacks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, StyleIds.dialog)
                .setTitle(context.getString(StringIds.collections));

        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        builder.setNegativeButton(StringIds.close, null);
        builder.setView(recycler);
        // The dialog is shown before the adapter is attached because the row click handler must
        // capture this dialog instance to dismiss it.
        AlertDialog dialog = builder.show();
        recycler.setAdapter(new SafeRecyclerAdapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new CollectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.collection_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Positions map directly onto item's articles list. The adapter reads the live
                // item each time, so a rebind while the dialog is open changes what it shows.
                Collection collection = item.getSource().articles.get(position);
                ((CollectionViewHolder) holder).bind(collection);
                holder.itemView.setOnClickListener(v -> selectCollection(callbacks, collection, dialog, v));
            }

            @Override
            public int getItemCount() {
                return item.getSource().articles.size();
            }

            private void selectCollection(FlowCallbacks callbacks, Collection collection, AlertDialog dialog, View v) {
                // When offline, a tap does nothing and the dialog stays open.
                if (NetworkMonitor.isNetworkConnected()) {
                    openCollection(callbacks, collection);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Passes the profile name, the full list and the chosen collection to the callbacks. The
     * CollectionAction event is posted only for a non-null collection.
     */
    private void openCollection(FlowCallbacks callbacks, Collection collection) {
        callbacks.onCollectionSelected(item.getName(), item.getSource().articles, collection);
        if (collection != null) RxBus.getInstance().post(CollectionAction.createType6(collection));
    }

    /**
     * Same list as showCollectionsDialog but without click listeners. openCollections uses it when
     * there is no network.
     */
    private void showCollectionsList(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, StyleIds.dialog)
                .setTitle(context.getString(StringIds.collections));

        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new SafeRecyclerAdapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new CollectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.collection_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((CollectionViewHolder) holder).bind(item.getSource().articles.get(position));
            }

            @Override
            public int getItemCount() {
                return item.getSource().articles.size();
            }
        });
        builder.setNegativeButton(StringIds.close, null);
        builder.setView(recycler);
        builder.show();
    }

    /**
     * A row is shown only for a positive count. For example, count 0 hides it, and count 12 with
     * isFree false shows "12" in the secondary text color with no listener attached here. With
     * isFree true, the count is accent-colored and the row becomes clickable.
     */
    private void bindCounter(Section2 section, int count, boolean isFree, View.OnClickListener onClick) {
        CollectionRowHolder row = rows.get(section.ordinal());
        if (count > 0) {
            row.itemView.setVisibility(View.VISIBLE);
            // The count is formatted with the device's default locale, so its digits follow the
            // user's locale.
            row.countView.setText(String.format(Locale.getDefault(), "%d", count));
            final int colorId = isFree ? ColorIds.accent : ColorIds.secondary_text;
            final int color = row.countView.getContext().getResources().getColor(colorId);
            row.countView.setTextColor(color);
            if (isFree) {
                row.itemView.setOnClickListener(onClick);
            }
        } else {
            row.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Used for the private row, which has no count and only toggles visibility.
     */
    private void setRowVisible(Section2 section, boolean isVisible) {
        CollectionRowHolder row = rows.get(section.ordinal());
        if (isVisible) {
            row.itemView.setVisibility(View.VISIBLE);
        } else {
            row.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The view is inflated without attaching to parent; RecyclerView adds it itself.
     */
    public static ProfileHeaderHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.profile_header, parent, false);
        return new ProfileHeaderHolder(view);
    }

    /**
     * The "more" link always opens the full collections dialog, with no network check before it
     * opens.
     */
    private void onCollectionsMoreClicked(Context context, FlowCallbacks callbacks, View v) {
        showCollectionsDialog(context, callbacks);
    }

    /**
     * moreView's context is used because it belongs to the same inflated header as the tapped row.
     */
    private void onCollectionClicked(FlowCallbacks callbacks, Collection collection, View v) {
        openCollections(moreView.getContext(), callbacks, collection);
    }

    /**
     * Before layout, getWidth() returns 0, so the screen width is used instead. The URL is the
     * download URL followed by link and a width query; for example, a width of 1080 gives
     * "<download url><link>?width=1080".
     */
    private void loadCover(String link, ServiceConfig config) {
        int width = itemView.getWidth() > 0 ? itemView.getWidth() : DisplayUtils.getScreenSize(itemView.getContext()).x;
        StringBuilder url = new StringBuilder(config.getDownloadUrl());
        url.append(link).append("?").append("width=").append(width);
        // Glide is given the application context, so the request follows the app's lifecycle
        // rather than an Activity's.
        Glide.with(AppContainer.peekInstance().getAppContext())
                .load(url.toString())
                .apply(new RequestOptions()
                        .transform(new TopCropInsideTransformation()))
                .into(coverView);
    }

    /**
     * isFree is checked again here even though bindCounter attaches this listener only when isFree
     * is true.
     */
    private void onFollowingClicked(boolean isFree, FlowCallbacks callbacks, View v) {
        if (isFree) showFollowingDialog(itemView.getContext(), callbacks);
    }

    private void onFollowersClicked(boolean isFree, FlowCallbacks callbacks, View v) {
        if (isFree) showFollowersDialog(itemView.getContext(), callbacks);
    }

    private void onCollectionsClicked(FlowCallbacks callbacks, View v) {
        showCollectionsDialog(itemView.getContext(), callbacks);
    }

    /**
     * Whether to unfollow or follow is decided from followedByCurrentUser at tap time. The request
     * is subscribed with no handlers, so the button leaves its disabled, loading state only
     * through the RxBus listener set up in bindModel.
     */
    private void onFollowClicked(View v) {
        followButton.setEnabled(false);
        followButton.setLoading(true);
        if (item.getSource().publisher.followedByCurrentUser) {
            SocialProfileApi.unfollow(service, item.getName()).subscribe();
        } else {
            SocialProfileApi.follow(service, item.getName()).subscribe();
        }
    }

    /**
     * The nickname goes to AvatarView together with the photo URL.
     */
    private void bindAvatar() {
        String name = item.getSource().publisher.nickname;
        avatarView.setAvatar(name, item.getSource().publisher.photoUrl);
    }

    /**
     * Removes the previous preview rows, then either hides moreView's parent for an empty list or
     * rebuilds up to three rows. For example, five collections give three rows with two dividers
     * between them.
     */
    private void bindCollections(FlowCallbacks callbacks) {
        collectionsContainer.removeAllViews();
        if (item.getSource().articles.isEmpty()) {
            ((View) moreView.getParent()).setVisibility(View.GONE);
        } else {
            // The header count uses getCount(), while the number of preview rows and the "more"
            // threshold use size().
            collectionsCountView.setText(String.format("(%s)", item.getSource().articles.getCount()));
            // With three or fewer collections, every one fits in the preview, so "more" is hidden.
            if (item.getSource().articles.size() < 4) {
                moreView.setVisibility(View.GONE);
            }
            Context context = itemView.getContext();
            moreView.setOnClickListener(v -> onCollectionsMoreClicked(context, callbacks, v));
            for (int i = 0; i < item.getSource().articles.size() && i < 3; i++) {
                // Dividers go only between rows, never before the first.
                if (i > 0) {
                    collectionsContainer.addView(ViewUtils.createDivider(context));
                }
                Collection collection = item.getSource().articles.get(i);
                // This local itemView shadows the holder's own itemView field inside the loop.
                ViewGroup itemView = (ViewGroup) LayoutInflater.from(context)
                        .inflate(ResIdsMain.profile_collection_item, collectionsContainer, false);
                ((TextView) itemView.findViewById(ViewIds.label)).setText(collection.getName());
                ((TextView) itemView.findViewById(ViewIds.count)).setText(collection.getContentCount());
                itemView.setOnClickListener(v -> onCollectionClicked(callbacks, collection, v));
                collectionsContainer.addView(itemView);
            }
            collectionsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when imageId is empty. Otherwise the cover is made visible at once and filled
     * in later, once ServiceConfig emits on the main thread.
     */
    private void bindCover() {
        String link = item.getSource().publisher.imageId;
        if (!TextUtils.isEmpty(link)) {
            ServiceConfig.getInstance()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(config -> loadCover(link, config));
            coverView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility rules: a free item shows unfollowView and publicView and hides the follow button
     * and lock. A non-free private profile shows only the lock. A non-free public profile shows
     * the follow button and publicView. The collections counter is always clickable, and the
     * private row appears only for a free item with a private profile.
     */
    private void bindButtons(FlowCallbacks callbacks) {
        boolean isFree = item.isFree();
        followButton.setVisibility(isFree || item.getSource().publisher.isProfilePrivate ? View.GONE : View.VISIBLE);
        unfollowView.setVisibility(isFree ? View.VISIBLE : View.GONE);
        lockView.setVisibility(isFree || !item.getSource().publisher.isProfilePrivate ? View.GONE : View.VISIBLE);
        publicView.setVisibility(isFree || !item.getSource().publisher.isProfilePrivate ? View.VISIBLE : View.GONE);
        bindCounter(Section2.following, item.getSource().followStats.follows.getCount(), isFree, v -> onFollowingClicked(isFree, callbacks, v));
        bindCounter(Section2.followers, item.getSource().followStats.followers.getCount(), isFree, v -> onFollowersClicked(isFree, callbacks, v));
        bindCounter(Section2.collections, item.getSource().articles.getCount(), true, v -> onCollectionsClicked(callbacks, v));
        setRowVisible(Section2.isPrivate, isFree && item.getSource().publisher.isProfilePrivate);
        // The follow button is hidden for free items, so its state is not set.
        if (isFree) {
            return;
        }
        // Followed: "following" label and icon tinted with the accent color. Not followed:
        // "follow" label and an opaque white icon tint.
        if (item.getSource().publisher.followedByCurrentUser) {
            followButton.setState(StringIds.following, DrawableIds.ic_following, true);
            followButton.icon.setColorFilter(itemView.getResources().getColor(ColorIds.accent), PorterDuff.Mode.SRC_ATOP);
        } else {
            followButton.setState(StringIds.follow, DrawableIds.ic_follow, false);
            followButton.icon.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        }
        View.OnClickListener listener = this::onFollowClicked;
        followButton.setOnClickListener(listener);
    }

    /**
     * When online, a collection opens only if the list is non-null and non-empty. When offline,
     * the read-only list dialog is shown instead.
     */
    protected void openCollections(Context context, FlowCallbacks callbacks, Collection collection) {
        if (NetworkMonitor.isNetworkConnected()) {
            if (item.getSource().articles != null && item.getSource().articles.size() > 0) {
                openCollection(callbacks, collection);
            }
        } else {
            showCollectionsList(context);
        }
    }

    /**
     * Only the avatar is cleared here; bindModel fills it in again.
     */
    @Override
    public void bind() {
        avatarView.clear();
    }

    /**
     * The service and item are stored before anything else because the attach listener and every
     * bind helper read them.
     */
    @Override
    public void bindModel(Service service, PublicationItem publicationItem, FlowCallbacks callbacks, PdfDocumentController pdfDocumentController, PageSizer pageSizer, ArticleHtmlController.ViewMode preferredViewMode) {
        this.service = service;
        this.item = publicationItem;

        // Keeps the follow button and counters in sync with follow events while attached.
        attachListener = new View.OnAttachStateChangeListener() {

            // An event named after this profile replaces its follow data, mirrors isFollowing
            // into publisher.followedByCurrentUser, and ends the loading state started in onFollowClicked. Any
            // other event only matters when this item is free. Then the following count moves by
            // one and the cached list is cleared. If the count falls to zero or below, bindCounter
            // hides the row.
            private void onFollowStateChanged(FlowCallbacks callbacks, NamedValue namedValue) {
                if (namedValue.name.equals(item.getName())) {
                    item.getSource().followStats = namedValue.value;
                    item.getSource().publisher.followedByCurrentUser = item.getSource().followStats.isFollowing;
                    followButton.setEnabled(true);
                    followButton.setLoading(false);
                    bindButtons(callbacks);
                } else {
                    if (item.isFree()) {
                        if (namedValue.value.isFollowing) {
                            item.getSource().followStats.follows.setCount(item.getSource().followStats.follows.getCount() + 1);
                            item.getSource().followStats.follows.clear();
                        } else {
                            item.getSource().followStats.follows.setCount(item.getSource().followStats.follows.getCount() - 1);
                            item.getSource().followStats.follows.clear();
                        }
                        bindButtons(callbacks);
                    }
                }
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                // Events are delivered on the main thread so the handler can update views. Each
                // attach stores a new subscription in disposable.
                disposable = RxBus.getInstance().ofType(NamedValue.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((event) -> onFollowStateChanged(callbacks, event));
            }

            // Removing the listener on the first detach means a later re-attach does not
            // resubscribe. Only a new bindModel restores the sync.
            @Override
            public void onViewDetachedFromWindow(View v) {
                if (disposable != null) {
                    disposable.dispose();
                }
                v.removeOnAttachStateChangeListener(this);
            }
        };
        itemView.addOnAttachStateChangeListener(attachListener);
        // Text sizes are applied on every bind, before the text is filled in.
        TextStyles.instance.setLargeTitleSize(nameView);
        TextStyles.instance.setSectionTitleSize(titleView);
        TextStyles.instance.setSectionTitleSize(subtitleView);

        // The bind helpers run in this order, and bindButtons and bindCollections also wire the
        // click handlers that rely on item.
        bindInfo();
        bindCover();
        bindAvatar();
        bindButtons(callbacks);
        bindCollections(callbacks);
    }
}
