package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.ItemPickerDialog;
import com.evsanor.pressreader.android.reading.nativeflow.model.CountedList;
import com.evsanor.pressreader.android.view.paging.FilteredAdapter;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The own social profile of the registered device account, and the search in its followers list. */
@RunWith(RobolectricTestRunner.class)
public class SocialProfileApiTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theCurrentProfileIsTheRegisteredAccounts() {
        JsonElement profile = SocialProfileApi.getCurrentProfile().blockingGet();
        assertTrue(profile.toString(), profile.getAsJsonObject().get("IsCurrentUser").getAsBoolean());
    }

    /** A search set while the followers list shows them, then a scroll before its results come. */
    @Test
    public void theFollowersListScrollsWhileASearchLoads() {
        String id = SocialProfileApi.getCurrentProfile().blockingGet().getAsJsonObject().get("ProfileId").getAsString();
        CountedList<UserSummary> followers = new CountedList<>(30, 30);
        for (int i = 0; i < 30; i++) {
            followers.add(new UserSummary("reader" + i, null));
        }
        new ItemPickerDialog(app.reader, id, StringIds.followers, followers, picked -> { });
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The search bar's hint, progress and clear marks are bare views here that would take the whole dialog.
        for (int mark : new int[]{R.id.searchHint, R.id.searchProgress, R.id.searchClear}) {
            dialog.findViewById(mark).setVisibility(View.GONE);
        }
        RecyclerView list = ReaderApp.find(dialog, RecyclerView.class);
        assertTrue(app.waitFor(() -> list.getChildCount() > 0 && list.canScrollVertically(1)));

        ((FilteredAdapter<?, ?>) list.getAdapter()).setFilter("reader1");
        list.scrollBy(0, list.getHeight());
        assertTrue(app.waitFor(() -> !((FilteredAdapter<?, ?>) list.getAdapter()).isLoading()));
    }
}
