/*
 * Re-exposes layout ids from com.rani.android's R so they can be inflated under this package.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class LayoutIds {
    public static final int fragment_post_editor = R.layout.fragment_post_editor;
    public static final int item_post_media = R.layout.item_post_media;
    public static final int payment_confirmation = R.layout.payment_confirmation;
    public static final int payment_success = R.layout.payment_success;
    /**
     * The preview fields use camel case while the layouts keep underscores. For example,
     * previewQuad points at R.layout.preview_quad and previewTripleOne at preview_triple_one.
     */
    public static final int previewQuad = R.layout.preview_quad;
    public static final int previewTripleFive = R.layout.preview_triple_five;
    public static final int previewTripleFour = R.layout.preview_triple_four;
    public static final int previewTripleOne = R.layout.preview_triple_one;
    public static final int previewTripleThree = R.layout.preview_triple_three;
    public static final int previewTripleTwo = R.layout.preview_triple_two;
}
