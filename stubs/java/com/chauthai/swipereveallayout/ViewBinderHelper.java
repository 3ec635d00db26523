// Stand-in for SwipeRevealLayout's ViewBinderHelper (com.chauthai.swipereveallayout, not served here): the layouts never open, so there is no open state to keep per item.
package com.chauthai.swipereveallayout;

public class ViewBinderHelper {

    public void bind(SwipeRevealLayout swipeLayout, String id) {
    }

    public void lockSwipe(String... id) {
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
    }
}
