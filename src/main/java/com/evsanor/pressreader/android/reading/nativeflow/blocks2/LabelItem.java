/*
 * A list entry of type 1 that shows a text label with a nesting depth; the one-argument
 * constructor leaves the depth at 0.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

public class LabelItem implements ListItem {

    private int depth;
    private String label;

    public int getDepth() {
        return depth;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public long getItemId() {
        // Uses the inherited hashCode, so the id belongs to this instance rather than to its label
        // or depth.
        return hashCode();
    }

    public LabelItem(String label) {
        this.label = label;
    }

    public LabelItem(int depth, String label) {
        this.depth = depth;
        this.label = label;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public int getType() {
        return 1;
    }
}
