/*
 * Shows suggested opinions in two sections, the "my" opinions and the others, each headed by a
 * title row when it has entries. setModel flattens the OpinionsInfo into a list with a null
 * placeholder for each header. Binding uses that list to look up opinions by position and to hide
 * dividers. Counts and view types are worked out from the model. Opinion rows get a follow button,
 * and a tap on an opinion goes to the given Handler as message 100006 with the opinion attached.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionFollowController;
import com.evsanor.pressreader.android.opinion.OpinionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.OpinionsInfo;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SuggestedOpinionsAdapter extends SafeRecyclerAdapter {

    private OpinionsInfo model;
    private List items;
    private Handler handler;

    public SuggestedOpinionsAdapter(OpinionsInfo model, Handler handler) {
        setModel(model);
        this.handler = handler;
    }

    /**
     * Example: 2 mine and 3 others give null, m1, m2, null, o1, o2, o3, which is 7 entries. getItemCount()
     * counts from the model, so the model's lists must not change without calling setModel again.
     */
    public void setModel(OpinionsInfo model) {
        this.model = model;
        items = new ArrayList();
        if (this.model.hasMyOpinions()) {
            items.add(null);
        }
        items.addAll(this.model.getMyOpinions());

        if (this.model.hasOpinions()) {
            items.add(null);
        }

        items.addAll(this.model.getOpinions());
    }

    /**
     * Recomputed from the model on each call: one row for each section header present, plus every
     * opinion.
     */
    @Override
    public int getItemCount() {
        boolean hasFollowingHeader = model.hasMyOpinions();
        boolean hasAllOpinionsHeader = model.hasOpinions();
        return (hasFollowingHeader ? 1 : 0) + (hasAllOpinionsHeader ? 1 : 0) + model.getMyOpinions().size() + model.getOpinions().size();
    }

    /**
     * Type 1 marks a header: position 0, and the position just after the "my" opinions when that
     * section exists. With 2 of them, positions 0 and 3 are headers.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 || (model.hasMyOpinions() && position == model.getMyOpinions().size() + 1)) {
            return 1;
        }
        return 0;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            ((HeaderHolder) holder).bindTitle(position);
        } else {
            Opinion opinion = (Opinion) items.get(position);

            OpinionViewHolder opinionViewHolder = (OpinionViewHolder) holder;
            opinionViewHolder.bind(opinion);

            // Hides the divider on the first row and on any row directly after a header
            // placeholder.
            holder.itemView.findViewById(ViewIds.divider).setVisibility(position == 0 || items.get(position - 1) == null ? View.GONE : View.VISIBLE);
            holder.itemView.findViewById(ViewIds.opinion_actions).setVisibility(View.VISIBLE);

            // The follow listener rebinds this row when its follow state changes, reusing the
            // opinion captured at bind time.
            OpinionFollowController.bindFollowButton(opinionViewHolder, new OpinionFollowController.FollowListener() {
                @Override
                public void onFollowUpdated() {
                    ((OpinionViewHolder) holder).bind(opinion);
                }

                @Override
                public void onOpinionClicked(Opinion opinion) {
                    handler.sendMessage(handler.obtainMessage(100006, opinion));
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 1 inflates the header layout; any other type inflates an opinion row.
        return viewType == 1 ? new HeaderHolder(inflater.inflate(ResIdsMain.opinions_header_item, parent, false)) :
                new OpinionViewHolder(inflater.inflate(ResIdsMain.opinion_item, parent, false));
    }

    @Override
    public String toString() {
        return " Adapter " + SuggestedOpinionsAdapter.class.getName() + " SuggestedOpinionsAdapter" + " Count " + getItemCount();
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.title);
        }

        /**
         * Position 0 takes the first section title and any other header position takes the second,
         * both upper-cased.
         */
        public void bindTitle(int pos) {
            titleView.setText(AppContainer.peekInstance().getAppContext().getString(pos == 0 ? StringIds.opinions_first_section_title : StringIds.opinions_second_section_title).toUpperCase());
        }
    }
}
