/*
 * Builds a searchable dialog of user rows, seeded with an already loaded CountedList and paging
 * further users from the social profile API. msgId chooses between the followers and follows
 * endpoints and also supplies the header text. Each page is parsed from JSON into UserSummary
 * rows. Tapping a user link dismisses the dialog and passes the id to the PickListener, but only
 * while the network is connected. All of this happens in the constructor, which ends by creating
 * the dialog.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.reading.nativeflow.model.CountedList;
import com.evsanor.pressreader.android.view.paging.DataSource;
import com.evsanor.pressreader.android.view.paging.FilteredAdapter;
import com.evsanor.pressreader.android.view.paging.ItemListBase;

import io.reactivex.Completable;

import java.util.Locale;

public class ItemPickerDialog {
    public ItemPickerDialog(Context context, String id, int msgId, CountedList<UserSummary> items, PickListener listener) {
        int totalCount = items.getCount();
        DialogBuilder builder = new SearchDialogBuilder(context);
        // Header is the total followed by the resolved message, formatted in the default locale; a
        // count of 42 gives "42 " followed by that string.
        builder.withMessage(String.format(Locale.getDefault(), "%d %s",
                totalCount,
                context.getResources().getString(msgId)));

        ItemListBase<UserSummary> source = new ItemListBase<UserSummary>(totalCount, items) {
            private Boolean parseItems(JsonElement response) {
                JsonObject obj = response.getAsJsonObject();
                // Shown count leaves OtherCount out of Total; for example, Total 50 with
                // OtherCount 3 gives 47. Gson's get returns null for a missing key, so getAsInt
                // would then throw.
                count = obj.get("Total").getAsInt() - obj.get("OtherCount").getAsInt();
                JsonArray elements = obj.getAsJsonArray("Items");
                for (JsonElement element : elements) {
                    items.add(new UserSummary(element));
                }
                return true;
            }

            @Override
            public Completable createSource() {
                // An unfiltered page starts after the rows already held, so each call continues
                // from the current list size.
                return fetchPage(items.size(), "");
            }

            @Override
            public Completable createFilteredSource(String query) {
                // A search always restarts at offset 0, sending the query string.
                return fetchPage(0, query);
            }

            protected Completable fetchPage(int offset, String query) {
                // Each response is parsed into the list and reduced to completion, so subscribers
                // see only success or an error.
                return (msgId == StringIds.followers
                        ? SocialProfileApi.getFollowers(id, offset, DataSource.pageSize, query)
                        : msgId == StringIds.follows
                        ? SocialProfileApi.getFollows(id, offset, DataSource.pageSize, query)
                        : null)
                        .map(element -> parseItems(element)).ignoreElement();
            }
        };

        UserViewHolder.OnLinkClickListener linkClickListener = s -> {
            // Taps made while offline are ignored and leave the dialog open.
            if (NetworkMonitor.isNetworkConnected()) {
                builder.dismiss();
                listener.onPicked(s);
            }
        };

        FilteredAdapter<UserSummary, UserViewHolder> adapter = new FilteredAdapter<UserSummary, UserViewHolder>(source) {

            @Override
            protected void bindItem(UserSummary model, UserViewHolder vh, int pos) {
                // Every row shares the one link listener built above.
                vh.bind(model, linkClickListener);
            }

            @Override
            protected UserViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(ResIdsMain.userRow, parent, false);
                return new UserViewHolder(view);
            }
        };
        builder.withAdapter(adapter);
        builder.createDialog();
    }

    public interface PickListener {
        void onPicked(String id);
    }
}
