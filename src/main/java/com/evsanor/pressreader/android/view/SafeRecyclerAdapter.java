/*
 * A recycler adapter base that adds a bounds-checked item refresh and an empty reset hook. When a
 * view is recycled, it calls bind() on holders that are BaseViewHolders before the framework's own
 * recycling.
 */
package com.evsanor.pressreader.android.view;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SafeRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    @SuppressWarnings("unused")
    public void onReset(){
        
    }
    
    /**
     * A null adapter, a negative position, or a position at or past the item count is ignored
     * rather than passed to notifyItemChanged.
     */
    public static void notifyItemSafely(RecyclerView.Adapter adapter, int position){
        if (adapter != null && position >= 0 && adapter.getItemCount() > position) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onViewRecycled(VH holder) {
        // Other holder types go straight to the base implementation.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder)holder).bind();
        }
        super.onViewRecycled(holder);
    }

}
