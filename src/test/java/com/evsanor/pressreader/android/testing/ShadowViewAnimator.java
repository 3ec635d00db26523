package com.evsanor.pressreader.android.testing;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's part under Robolectric: on a phone ViewAnimator keeps the shown child in its own field, which
 * ViewSwitcher.getNextView() reads. Robolectric's ShadowViewAnimator counts the shown child apart and never sets
 * that field, so the next view is always the second child. This shadow implements nothing, so Android's own
 * ViewAnimator code runs (registered in robolectric.properties, in place of the built-in one).
 */
@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
