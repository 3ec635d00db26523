/*
 * Holds library groups and counts or removes them by the cid of each group's item. Both methods
 * read group.item, so it must not be null.
 */
package com.evsanor.pressreader.android.mylibrary;

import java.util.ArrayList;

public class NewspaperList extends ArrayList<LibraryGroup> {

    public int countIssues(String cid, boolean includeSubscription) {
        int count = 0;
        for (LibraryGroup issueGroup : this) {
            if (cid.equals(issueGroup.item.getCid())) {
                if (includeSubscription || !issueGroup.item.isProcessing() && !issueGroup.item.isSynced()) {
                    ++count;
                }
            }
        }

        return count;
    }

    public void removeByCid(String cid) {
        int i = 0;
        while (i < size()) {
            LibraryGroup issueGroup = get(i);
            if (issueGroup.item.getCid().equals(cid)) {
                // The index stays the same after a removal, because remove shifts the next group
                // into slot i.
                remove(i);
            } else {
                ++i;
            }
        }
    }

}
