/*
 * Binds one opinion item into a card: the title, a map image, tag chips, a summary comment, a
 * follow button, and four sections built from the item's JSON payload for leaders, followers,
 * related opinions and popular articles. bindModel stores the item in data first, then fills the
 * fixed views, then calls the four show* methods, and each of these rebuilds its own container
 * from the payload. Every section caps its rows, and its 'Show All' button opens a paged dialog
 * through showUserListDialog. Follow taps call OpinionApi, are handled on the main thread, and
 * post a FollowEvent on RxBus when they succeed.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import io.reactivex.Completable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.legacy.widget.Space;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.net.OpinionApi;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionFollowController;
import com.evsanor.pressreader.android.opinion.OpinionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.OpinionLeadersItem;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.DialogBuilder;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.UserViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.model.CountedList;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.AvatarView;
import com.evsanor.pressreader.android.view.ButtonEx;
import com.evsanor.pressreader.android.view.ViewUtils;
import com.evsanor.pressreader.android.view.paging.DataSource;
import com.evsanor.pressreader.android.view.paging.PagingAdapter;

import pdf.odyssey.PdfDocumentController;

import io.reactivex.functions.Consumer;

import java.util.List;

public class ArticleListHolder extends FlowItemHolder<OpinionLeadersItem> {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final ButtonEx followButton;
    private final ViewGroup leadersContainer;
    private final ViewGroup commentsContainer;

    /**
     * Set at the start of bindModel; the show* methods and both dialogs read it, so they must run
     * after it is assigned.
     */
    private OpinionLeadersItem data;
    private Service service;

    /**
     * Child views are looked up once here, so a rebind only changes their content, visibility and
     * listeners.
     */
    private ArticleListHolder(View itemView) {
        super(itemView);

        imageView = itemView.findViewById(ViewIds.opinion_image);
        titleView = itemView.findViewById(ViewIds.opinion_title);
        subtitleView = itemView.findViewById(ViewIds.opinion_follower_count);
        followButton = itemView.findViewById(ViewIds.opinion_follow_button);
        leadersContainer = itemView.findViewById(ViewIds.opinion_tags);
        commentsContainer = itemView.findViewById(ViewIds.opinion_comment);
    }

    private void showLeaders(FlowCallbacks callbacks) {

        // The list's parent is treated as the whole section. It starts hidden and is shown only
        // when there is at least one leader, so rebinding an item with no leaders removes the
        // section from view.
        ViewGroup container = itemView.findViewById(ViewIds.leaders_list);
        View sectionHeader = (View)container.getParent();
        sectionHeader.setVisibility(View.GONE);

        // Leaders is expected to be a JSON array; any other JSON shape leaves the section hidden.
        JsonElement field = data.getPayload().get("Leaders");

        if (field.isJsonArray()) {
            JsonArray array = field.getAsJsonArray();

            if (array.size() > 0) {
                sectionHeader.setVisibility(View.VISIBLE);

                // Check 'Show All' button
                final View button = itemView.findViewById(ViewIds.leaders_show_all);
                // Shown only when there are more leaders than the three rows built below. Example:
                // 5 leaders gives the label '(5)', three rows with two dividers, and a visible
                // Show All that opens the dialog with count 5.
                button.setVisibility(array.size() > 3 ? View.VISIBLE : View.GONE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLeadersDialog(view.getContext(), callbacks, array.size());
                    }
                });

                // Update count
                TextView countView = itemView.findViewById(ViewIds.leaders_count);
                countView.setText(String.format("(%d)", array.size()));

                // Old rows are removed before new ones are added, so a reused holder does not keep
                // the previous item's leaders.
                container.removeAllViews();
                for (int i = 0; i < array.size(); i++) {
                    if (i >= 3)
                        break;

                    // A divider goes before every row except the first, so n rows get n - 1
                    // dividers.
                    if (i > 0)
                        container.addView(ViewUtils.createDivider(itemView.getContext()));

                    View view = LayoutInflater.from(itemView.getContext()).inflate(ResIdsMain.cv_opinion_top_leader, container, false);
                    container.addView(view);

                    JsonObject item = array.get(i).getAsJsonObject();
                    // name holds Nickname and is the text shown in the row; nickname holds
                    // ProfileName and is what the row's click passes to onLinkClicked.
                    String name = item.get("Nickname").getAsString();
                    String nickname = item.get("ProfileName").getAsString();

                    ((AvatarView)view.findViewById(ViewIds.avatar)).setAvatar(name, item.get("PhotoUrl").getAsString());
                    ((TextView)view.findViewById(ViewIds.item_title)).setText(name);

                    JsonElement location = item.get("UserLocation");
                    TextView locationView = view.findViewById(ViewIds.user_location);
                    // A JsonNull location is not a primitive, so a null location hides the view
                    // instead of showing text. Each row is freshly inflated, so this GONE state
                    // does not carry over to later binds.
                    if (location.isJsonPrimitive())
                        locationView.setText(location.getAsString());
                    else
                        locationView.setVisibility(View.GONE);

                    ((TextView)view.findViewById(ViewIds.recruited_count)).setText(String.format("+%d", item.get("NumberOfRecruitedPeople").getAsLong()));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // callbacks is checked when the row is clicked, so rows are still
                            // built when it is null.
                            if (callbacks != null) {
                                callbacks.onLinkClicked(nickname);
                            }
                        }
                    });
                }
            }
        }
    }

    private void showRelatedOpinions(FlowCallbacks callbacks) {

        ViewGroup container = itemView.findViewById(ViewIds.related_opinions_list);
        View sectionHeader = (View)container.getParent();
        // Hidden first and shown only when Total is positive, so the section disappears for an
        // item with no related opinions.
        sectionHeader.setVisibility(View.GONE);

        // This local data hides the field and holds only the RelatedOpinions object. Total sets
        // the count label and whether the section is shown, while Items supplies the rows.
        JsonObject data = this.data.getPayload().getAsJsonObject("RelatedOpinions");
        int count = data.get("Total").getAsInt();

        // Example: Total 8 with 8 items shows '(8)' but only the first three rows, so the label
        // can be larger than the number of rows.
        if (count > 0) {

            TextView countView = itemView.findViewById(ViewIds.related_opinions_count);
            countView.setText(String.format("(%d)", count));
            sectionHeader.setVisibility(View.VISIBLE);

            container.removeAllViews();

            JsonArray array = data.getAsJsonArray("Items");
            for (int i = 0; i < array.size(); i++) {
                if (i >= 3)
                    break;

                if (i > 0)
                    container.addView(ViewUtils.createDivider(itemView.getContext()));

                JsonObject item = array.get(i).getAsJsonObject();
                final Opinion opinion = new Opinion(item);

                final OpinionViewHolder viewHolder = new OpinionViewHolder(LayoutInflater.from(itemView.getContext()).inflate(ResIdsMain.cv_opinion_item, null));
                viewHolder.bind(opinion);

                // A change in follow state binds the same Opinion object into this row again so
                // its button shows the new state. Opinion clicks go to onOpinionSelected.
                OpinionFollowController.bindFollowButton(viewHolder, new OpinionFollowController.FollowListener() {
                    @Override
                    public void onOpinionClicked(Opinion opinion) {
                        callbacks.onOpinionSelected(opinion);
                    }

                    @Override
                    public void onFollowUpdated() {
                        viewHolder.bind(opinion);
                    }
                });

                // Applied after bind so that the section title size is the one that stays.
                TextStyles.instance.setSectionTitleSize(viewHolder.titleView);

                container.addView(viewHolder.itemView);
            }
        }
    }

    private void showFollowers(FlowCallbacks callbacks) {

        // NumberOfFollowers sets the count label and the Show All button, while the avatars come
        // from RecentlyJoined, so the two can differ.
        final int followers = data.getPayload().get("NumberOfFollowers").getAsInt();

        if (followers > 0) {
            // Check 'Show All' button
            final View button = itemView.findViewById(ViewIds.followers_show_all);
            // Show All appears only above five followers, which matches the five avatar slots
            // built below.
            button.setVisibility(followers > 5 ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFollowersDialog(view.getContext(), callbacks, followers);
                }
            });

            // Update count
            TextView countView = itemView.findViewById(ViewIds.followers_count);
            countView.setText(String.format("(%d)", followers));

            ViewGroup container = itemView.findViewById(ViewIds.followers_list);
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();

            JsonArray array = data.getPayload().getAsJsonArray("RecentlyJoined");
            for (int i = 0; i < array.size(); i++) {
                // i > 4 stops after indices 0 to 4, so at most five avatars are shown.
                if (i > 4)
                    break;

                // Each spacer has zero width and weight 1, so the spacers share the row's leftover
                // width equally and spread the avatars evenly. The weight takes effect only when
                // the container lays out its children as a LinearLayout.
                if (i > 0) {
                    Space space = new Space(itemView.getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0,
                            DisplayUtils.dpToPx(1)
                    );
                    params.weight = 1f;
                    space.setLayoutParams(params);
                    container.addView(space);
                }

                View view = LayoutInflater.from(itemView.getContext()).inflate(ResIdsMain.cv_opinion_top_follower, container, false);
                container.addView(view);

                JsonObject item = array.get(i).getAsJsonObject();
                final String name = item.get("Nickname").getAsString();
                // As in showLeaders, Nickname labels the avatar and ProfileName is what the click
                // passes to onLinkClicked.
                final String nickname = item.get("ProfileName").getAsString();

                ((AvatarView)view.findViewById(ViewIds.avatar)).setAvatar(name, item.get("PhotoUrl").getAsString());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callbacks != null) {
                            callbacks.onLinkClicked(nickname);
                        }
                    }
                });
            }
        } else {
            // This section hides no parent view, so with zero followers the button, label and list
            // are each reset here; without this a reused holder would keep the previous item's
            // avatars.
            itemView.findViewById(ViewIds.followers_show_all).setVisibility(View.GONE);
            ((TextView)itemView.findViewById(ViewIds.followers_count)).setText(String.format("(%d)", followers));
            ViewGroup container = itemView.findViewById(ViewIds.followers_list);
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    private void showPopularArticles(FlowCallbacks callbacks) {

        ViewGroup container = itemView.findViewById(ViewIds.popular_articles_list);
        View sectionHeader = (View)container.getParent();
        sectionHeader.setVisibility(View.GONE);

        JsonArray popular = data.getPayload().getAsJsonArray("MostPopularArticles");
        // total counts every entry in Articles and only decides how many popular entries to show;
        // the rows themselves come from MostPopularArticles.
        int total = data.getPayload().getAsJsonArray("Articles").size();

        int count = 0;
        // Fewer than 3 articles shows none, 3 to 5 shows one, and more than 5 shows two. Example:
        // 4 articles gives count 1, and 6 gives count 2.
        if (total >= 3) {
            if (total > 5) {
                count = 2;
            } else {
                count = 1;
            }
        }

        if (count > 0) {
            sectionHeader.setVisibility(View.VISIBLE);
            container.removeAllViews();

            // The loop is also bounded by popular.size(), so a shorter MostPopularArticles array
            // gives fewer rows and is never read past its end.
            for (int i = 0; i < count && i < popular.size(); i++) {
                if (i > 0)
                    container.addView(ViewUtils.createDivider(itemView.getContext()));

                // Parse article
                JsonObject item = popular.get(i).getAsJsonObject();
                // Only the minimal article fields are parsed; the parsed article is kept for the
                // click handler below.
                final Article article = ArticleParser.parseMinimalArticle(item);

                // Bind view
                View view = LayoutInflater.from(itemView.getContext()).inflate(ResIdsMain.cv_opinion_popular_article, container, false);
                TextView titleView = view.findViewById(ViewIds.item_title);
                TextView subTitleView = view.findViewById(ViewIds.item_subtitle);
                TextView followerView = view.findViewById(ViewIds.recruited_count);

                TextStyles.instance.applyHeadingStyles(titleView, null, subTitleView, null);

                // An article with no lead shows an empty title instead of failing.
                titleView.setText(article.getLead() != null ? article.getLead().getText() : "");
                subTitleView.setText(String.format("%s\n%s", item.get("NewspaperName").getAsString(), item.get("IssueDate").getAsString()));
                followerView.setText(String.format("+%d", item.get("NumberOfRecruitedPeople").getAsInt()));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callbacks != null) {
                            // The click passes the parsed article to onArticleShared with null as
                            // the second argument.
                            callbacks.onArticleShared(article, null);
                        }
                    }
                });

                container.addView(view);
            }
        }
    }

    /**
     * Inflates the card layout without attaching it; the private constructor makes this the only
     * way to build the holder.
     */
    public static ArticleListHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_article_list, parent, false);
        return new ArticleListHolder(view);
    }

    /**
     * Reads the follower count and the followed flag from data.getOpinion(), so it must run after
     * data is set. bindModel calls it, and so does a successful follow request. The label is
     * 'following' when the user follows the opinion and 'follow' otherwise.
     */
    private void updateFollowButton() {
        subtitleView.setText(String.valueOf(data.getOpinion().followerCount));
        followButton.setState(
                data.getOpinion().followedByCurrentUser ? StringIds.following : StringIds.follow,
                0,
                data.getOpinion().followedByCurrentUser
        );
    }

    private void openLeadersDialog(Context context, FlowCallbacks callbacks, int count) {
        // Opens the leaders dialog with the preloaded data.getLeaders() list; count is the size of
        // the payload's Leaders array.
        showUserListDialog(context,StringIds.opinion_leaders, data.getOpinion().opinionId, callbacks, data.getLeaders(), count, "leaders");
    }

    private void openFollowersDialog(Context context, FlowCallbacks callbacks, int count) {
        // Opens the followers dialog with data.getRecentlyJoined() and NumberOfFollowers as its
        // count, so the first extra page starts at the size of that preloaded list.
        showUserListDialog(context, StringIds.opinion_followers, data.getOpinion().opinionId, callbacks, data.getRecentlyJoined(), count, "followers");
    }

    /**
     * Paged user list for one opinion. type picks the endpoint, "leaders" or "followers". Each
     * page is requested from offset items.size() with DataSource.pageSize, so 20 loaded
     * items make the next request start at 20.
     */
    private void showUserListDialog(Context context, int titleResId, final long opinionId, final FlowCallbacks callbacks, CountedList<UserSummary> items, int count, final String type) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.withTitle(titleResId);
        // The source starts from the preloaded items and count, and loads further pages through
        // createSource.
        DataSource<UserSummary> source = new DataSource<UserSummary>(count, items)
        {
            private List parsePage(JsonElement element) {
                JsonObject object = element.getAsJsonObject();
                // count is overwritten by every page, so the end of the list follows the
                // latest "Total".
                count = object.get("Total").getAsInt();

                JsonArray array = object.getAsJsonArray("Items");
                for (JsonElement item : array) {
                    // Pages append to items, which also sets the offset of the next request.
                    items.add(new UserSummary(item));
                }

                // Returns the whole list built so far, not only the new page; ignoreElement then
                // discards the value, and only completion or error reaches the source.
                return items;
            }

            @Override
            public Completable createSource()
            {
                // Only the values 'leaders' and 'followers' pick an endpoint, and the two callers
                // pass exactly these.
                return (type.equals("leaders")
                        ? OpinionApi.getLeaders(opinionId, items.size(), DataSource.pageSize)
                        : type.equals("followers")
                                ? OpinionApi.getFollowers(opinionId, items.size(), DataSource.pageSize)
                                : null)
                        .map(element -> parsePage(element))
                        .ignoreElement();
            }
        };

        // A tap on a user link closes the dialog first and then passes the link to
        // callbacks.onLinkClicked.
        UserViewHolder.OnLinkClickListener listener = link -> {
            builder.dismiss();
            callbacks.onLinkClicked(link);
        };
        // Paging is driven by source; each row binds a UserSummary with the listener that closes
        // the dialog and forwards the link.
        PagingAdapter<UserSummary, UserViewHolder> adapter = new PagingAdapter<UserSummary, UserViewHolder>(source) {
            @Override
            protected void bindItem(UserSummary item, UserViewHolder holder, int position) {
                holder.bind(item, listener);
            }

            @Override
            protected UserViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_user_actor, parent, false));
            }
        };
        builder.withAdapter(adapter);
        // The dialog is built only after the title and the adapter are set on the builder.
        builder.createDialog();
    }

    @Override
    public void bind() {
        // Only the map image is cleared here; the other views are reset inside bindModel and the
        // show* methods.
        GlideRequestCleaner.clearView(itemView.getContext(), imageView);
    }

    @Override
    public void bindModel(Service service, OpinionLeadersItem item, final FlowCallbacks callbacks, PdfDocumentController controller, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode) {

        this.data = item;
        // Both fields are replaced on every bind. Click handlers read data when they fire, so
        // handlers set up by an earlier bind act on the latest bound item.
        this.service = service;

        TextStyles.instance.setLargeTitleSize(titleView);
        titleView.setText(data.getOpinion().text);

        // The map is requested at the screen's width and 180 dp high, with the height converted to
        // pixels.
        Glide.with(itemView.getContext())
                .load(data.getOpinion().getMapUrl(pageSizer.screenWidth, DisplayUtils.dpToPx(180)))
                .into(imageView);

        // Each collection tag becomes a single-line chip whose click passes the tag text to
        // onTagSelected; with no tags the container is hidden.
        if (data.getCollections().size() > 0) {
            leadersContainer.setVisibility(View.VISIBLE);
            leadersContainer.removeAllViews();

            for (final JsonElement tag : data.getCollections()) {
                View view = LayoutInflater.from(itemView.getContext()).inflate(ResIdsMain.cv_opinion_tag, leadersContainer, false);
                leadersContainer.addView(view);
                TextView textView = view.findViewById(ViewIds.item_title);
                textView.setText(tag.getAsString());
                textView.setSingleLine();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callbacks.onTagSelected(tag.getAsString());
                    }
                });
            }
        } else {
            leadersContainer.setVisibility(View.GONE);
        }

        if (data.getSummary() != null) {
            commentsContainer.setVisibility(View.VISIBLE);
            // Child 0 is kept. A comment view added by an earlier bind sits at index 1, and
            // removing it keeps comments from piling up when the holder is bound again.
            if (commentsContainer.getChildCount() > 1) {
                commentsContainer.removeViewAt(1);
            }

            CommentThreadAdapter.CommentViewHolder viewHolder = new CommentThreadAdapter.CommentViewHolder(LayoutInflater.from(commentsContainer.getContext()).inflate(ResIdsMain.cv_comment, commentsContainer, false));
            commentsContainer.addView(viewHolder.getItemView());

            // The comment's actions and replies are hidden so the summary shows as a read-only
            // comment.
            viewHolder.bindComment(0, data.getSummary(), true);
            viewHolder.setContentBackground(ColorIds.opinion_accent);
            viewHolder.getItemView().findViewById(ViewIds.comment_actions).setVisibility(View.GONE);
            viewHolder.getItemView().findViewById(ViewIds.comment_replies).setVisibility(View.GONE);
        } else {
            commentsContainer.setVisibility(View.GONE);
        }

        // Opinion leader and social
        updateFollowButton();
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button stays disabled while the request runs, which blocks repeat taps from
                // sending a second toggle before the first one returns.
                followButton.setEnabled(false);
                followButton.setLoading(true);

                // The request asks for the opposite of the current followed flag. Results are
                // handled on the main thread because both handlers change views.
                OpinionApi.setFollowed(data.getOpinion(), !data.getOpinion().followedByCurrentUser)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Opinion>() {
                            @Override
                            public void accept(Opinion opinion) {

                                followButton.setEnabled(true);
                                followButton.setLoading(false);

                                updateFollowButton();

                                // The returned opinion is posted on RxBus as a FollowEvent, while
                                // this card's own button and count are refreshed from
                                // data.getOpinion().
                                RxBus.getInstance().post(new OpinionFollowController.FollowEvent(opinion));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // On failure the button is enabled again but not refreshed, so it
                                // keeps its earlier follow state.
                                throwable.printStackTrace();
                                followButton.setEnabled(true);
                                followButton.setLoading(false);
                            }
                        });
            }
        });

        // The four sections run last, after data is set, and each one clears and rebuilds its own
        // container.
        showLeaders(callbacks);
        showFollowers(callbacks);
        showRelatedOpinions(callbacks);
        showPopularArticles(callbacks);
    }

}
