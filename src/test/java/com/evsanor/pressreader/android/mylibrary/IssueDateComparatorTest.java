package com.evsanor.pressreader.android.mylibrary;

import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The order in which the library merges delivered issues, caps them per title and the
 * sync worker downloads them: latest sent first, then the higher message id, then the later
 * delivery (or the message id when there is none), then the newer issue day.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDateComparatorTest {

    @Test
    public void newestDeliveryFirst() {
        AppContainer.getInstance(RuntimeEnvironment.getApplication());
        MyLibraryItem a = item("a", "dled20240501000000001001", 200, 1, 0);
        MyLibraryItem b = item("b", "dled20240501000000001001", 100, 9, 0);
        MyLibraryItem c = item("c", "dled20240501000000001001", 100, 3, 0);
        MyLibraryItem d = item("d", "dled20240501000000001001", 0, 0, 50);
        MyLibraryItem e = item("e", "dled20240501000000001001", 0, 60, 0);
        MyLibraryItem f = item("f", "dled20240504000000001001", 0, 0, 10);
        MyLibraryItem g = item("g", "dled20240505000000001001", 0, 0, 10);

        List<MyLibraryItem> items = new ArrayList<>(Arrays.asList(f, d, c, g, a, e, b));
        Collections.sort(items, new IssueDateComparator());

        StringBuilder order = new StringBuilder();
        for (MyLibraryItem item : items) order.append(item.getTitle());
        assertEquals("abcedgf", order.toString());
    }

    /** An item as get-messages fills it: sent time, message id and delivery stamp. */
    private static MyLibraryItem item(String name, String id, long sent, long message, long delivered) {
        return new MyLibraryItem() {{
            title = name;
            issueId = id;
            sentTime = sent;
            messageId = message;
            messageDate = delivered;
        }};
    }
}
