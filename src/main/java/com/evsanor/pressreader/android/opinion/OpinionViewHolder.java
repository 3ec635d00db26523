/*
 * Holds the views of one opinion row in a RecyclerView and fills them from an Opinion in bind. The
 * title shows the opinion text, plus a grey suffix when there are visible followers. A second line
 * shows the follower count, and the follow button reads following or follow. When followListener
 * is set, bind routes follow taps to it and restores the button's loading state from its pending
 * set.
 */
package com.evsanor.pressreader.android.opinion;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.AttrIds;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.view.ButtonEx;

public class OpinionViewHolder extends RecyclerView.ViewHolder {
    private static final int GREY_COLOR = Color.parseColor("#adadad");

    public ButtonEx followButton;
    public final TextView titleView;
    public final TextView followersView;
    public Opinion opinion;
    public View separator;
    public OpinionFollowController followListener;
    private boolean highlighted;

    public OpinionViewHolder(View view) {
        super(view);
        followButton = view.findViewById(ViewIds.followButton);
        titleView = view.findViewById(ViewIds.titleView);
        followersView = view.findViewById(ViewIds.followersView);
        separator = view.findViewById(ViewIds.separator);

        TypedValue typedValue = new TypedValue();
        // The highlight flag is set when the theme's opinionColor attribute resolves to the
        // highlight color resource; if the theme lacks the attribute the flag stays false.
        if (view.getContext().getTheme().resolveAttribute(AttrIds.opinionColor, typedValue, true)) {
            setHighlighted(typedValue.resourceId == ColorIds.highlightColor);
        }
    }

    public Opinion getOpinion() {
        return opinion;
    }

    public void bind(Opinion opinion) {
        this.opinion = opinion;
        titleView.setText(opinion.text);

        if (opinion.visibleFollowerCount > 0) {
            // Example: 3 visible followers appends " (+3)" in grey after the text; a count of zero
            // or less adds nothing.
            final Spannable sb = new SpannableString(String.format(" (+%d)", opinion.visibleFollowerCount));
            sb.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.append(sb);
        }

        // Gives the count, a space, then the localized followers word, such as "12 " followed by
        // that string.
        followersView.setText(String.valueOf(opinion.followerCount) + " " + AppContainer.peekInstance().getAppContext().getString(StringIds.opinion_followers));

        followButton.setState(opinion.followedByCurrentUser ? StringIds.opinion_following : StringIds.opinion_follow,
                0,
                opinion.followedByCurrentUser);

        if (followListener != null) {
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current opinion at tap time, not the one captured at bind
                    // time, so a rebound row acts on its new item.
                    followListener.onFollowClicked(v.getContext(), OpinionViewHolder.this.opinion);
                }
            });

            // Rebound rows show a spinner while a request for this opinion is still in flight, and
            // drop it otherwise.
            boolean pending = followListener.isPending(opinion);
            followButton.setLoading(pending);
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
