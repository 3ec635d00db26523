/*
 * Shows the download status of a library item as one of several icon arrangements, plus a progress
 * bar. setMylibraryGroup stores the group and calls refreshState, which derives a ProgressState
 * from the group's item and passes it to setState. setState changes child visibility only when the
 * state differs from the current one, and updates the bar only when the progress value changes and
 * is not negative. refreshState has to be called again after the item changes, since nothing here
 * observes the item.
 */
package com.evsanor.pressreader.android.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.mylibrary.LibraryGroup;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.StringRes;
import com.evsanor.pressreader.android.resources.ViewIds;

public class NewspaperDownloadProgress extends RelativeLayout implements MyLibraryGroupHolder {

    /**
     * Child views are looked up once from the inflated layout; setState toggles their visibility.
     */
    private final ProgressBar progressBar;
    private final View contentView;
    private final View readyIcon;
    private final View cloudIcon;
    private final View downloadingIcon;

    /**
     * The group whose item drives refreshState. When it is null, the view shows the Stopped state.
     */
    private LibraryGroup myLibraryGroupItem;
    /**
     * The last applied state; setState compares against it to skip repeated visibility changes.
     */
    private ProgressState state = ProgressState.None;
    /**
     * The last value pushed to the bar; a negative value is never stored.
     */
    private int progress = 0;

    public NewspaperDownloadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, LayoutRes.newspaper_download_progress, this);
        progressBar = findViewById(ViewIds.download_progress_bar);
        contentView = findViewById(ViewIds.download_content);
        readyIcon = findViewById(ViewIds.download_ready);
        cloudIcon = findViewById(ViewIds.download_cloud);
        downloadingIcon = findViewById(ViewIds.download_indicator);
        // Here the state is None and equals the field, and progress 0 equals the field, so this
        // call changes nothing. The children keep the visibility set in the layout until a
        // different state arrives.
        setState(state, 0);
    }

    @Override
    public void refreshState() {
        // The checks run in priority order: ready wins over paused, paused over thumbnail-only,
        // and only the remaining case reports progress. Example: a paused item that is also ready
        // shows Ready.
        if (myLibraryGroupItem != null && myLibraryGroupItem.item != null) {
            if (myLibraryGroupItem.item.isReady()) {
                setState(ProgressState.Ready, 0);
            } else if (myLibraryGroupItem.item.isPaused()) {
                setState(ProgressState.Stopped, 0);
            } else if (myLibraryGroupItem.item.isThumbnailOnly()) {
                setState(ProgressState.Cloud, 0);
            } else {
                // The item's progress value goes to the bar; a negative value leaves the bar
                // unchanged.
                setState(ProgressState.Downloading, myLibraryGroupItem.item.getProgressValue());
            }
        } else {
            // A missing group or item shows as Stopped, which falls into the default branch of
            // setState.
            setState(ProgressState.Stopped, 0);
        }
    }

    @Override
    public LibraryGroup getMyLibraryGroupItem() {
        return myLibraryGroupItem;
    }

    public ProgressState getState() {
        return state;
    }

    @Override
    public void setMylibraryGroup(LibraryGroup mylibraryGroupItem) {
        myLibraryGroupItem = mylibraryGroupItem;
        refreshState();
    }

    /**
     * Visibility is touched only on a state change, but progress is checked on every call.
     * Example: (Downloading, 40) then (Downloading, 55) skips the switch on the second call and
     * still moves the bar to 55.
     */
    public void setState(ProgressState state, int progress) {
        if (!state.equals(this.state)) {
            this.state = state;
            switch (state) {
                case Downloading:
                    progressBar.setVisibility(View.VISIBLE);
                    downloadingIcon.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                    readyIcon.setVisibility(View.GONE);
                    cloudIcon.setVisibility(View.GONE);
                    // Each branch sets the description, so a description left over from Ready is
                    // cleared on any change away from it.
                    setContentDescription(null);
                    break;

                case Cloud:
                    progressBar.setVisibility(View.GONE);
                    downloadingIcon.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    readyIcon.setVisibility(View.GONE);
                    cloudIcon.setVisibility(View.VISIBLE);
                    setContentDescription(null);
                    break;

                case Ready:
                    progressBar.setVisibility(View.GONE);
                    downloadingIcon.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    readyIcon.setVisibility(View.VISIBLE);
                    cloudIcon.setVisibility(View.GONE);
                    // Only Ready gives the view a spoken description.
                    setContentDescription(getContext().getString(StringRes.downloaded));
                    break;

                case Disabled:
                    progressBar.setVisibility(View.GONE);
                    downloadingIcon.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    // Alpha is set in both branches that show the content, because no other branch
                    // resets it. Disabled dims the content to 30%.
                    contentView.setAlpha(0.3f);
                    readyIcon.setVisibility(View.GONE);
                    cloudIcon.setVisibility(View.GONE);
                    setContentDescription(null);
                    break;

                // None, Stopped and Error all land here: the content is shown at full opacity and
                // every indicator is hidden.
                default:
                    progressBar.setVisibility(View.GONE);
                    downloadingIcon.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setAlpha(1f);
                    readyIcon.setVisibility(View.GONE);
                    cloudIcon.setVisibility(View.GONE);
                    setContentDescription(null);
                    break;
            }
        }

        // This runs even when the state did not change; a negative progress is ignored rather than
        // stored.
        if (this.progress != progress && progress >= 0) {
            this.progress = progress;
            progressBar.setProgress(progress);
        }
    }

    /**
     * refreshState only produces Stopped, Downloading, Cloud and Ready. The other values come from
     * direct setState calls or from the field's initial value.
     */
    public enum ProgressState {
        None,
        Stopped,
        Downloading,
        Cloud,
        Ready,
        Disabled,
        Error
    }
}
