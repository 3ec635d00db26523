/*
 * Asks the server for ad entries that match the user's library items and returns them as a list of
 * NewsstandAd objects. The request body holds the device screen size, followed by one item entry
 * per library item. A listener registered on the response's item elements builds one ad from each
 * element's attributes and adds it to a shared list while the response is parsed.
 */
package com.evsanor.pressreader.android.core.net;

import android.sax.StartElementListener;
import android.util.Pair;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.ads.NewsstandAd;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AdPlasticBagApi {
    public static List<NewsstandAd> fetchAdPlasticBags(final Service service,
        List<MyLibraryItem> items) {

        HttpRequestHelper helper = new HttpRequestHelper("get-ad-plastic-bag");
        final List<NewsstandAd> bags = new ArrayList<NewsstandAd>();

        StringBuilder builder = new StringBuilder();

        // The screen-size element always comes first, ahead of every item entry, even when the
        // item list is empty.
        builder.append(getScreenSizeXml());

        for (MyLibraryItem item : items) {
            builder.append(String.format("<item cid=\"%1$s\" date=\"%2$s\"/>", item.getCid(),
                NewsstandAd.formatDate(item.getIssueDate())));
        }

        helper.setExtraContent(builder.toString());

        // The listener has to be registered before request runs. It fills bags in the order the
        // item elements arrive, and bags stays empty if the response has none.
        helper.getResponseElement().getChild("item").setStartElementListener(
            new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    NewsstandAd banner = new NewsstandAd(attributes);

                    bags.add(banner);
                }
            });

        helper.request(service);

        return bags;
    }

    private static String getScreenSizeXml() {
        Pair<Integer, Integer> deviceSize = ViewUtils.getScreenSize();

        // Width and height come from the first and second values of ViewUtils.getScreenSize. The
        // scale is always sent as 1.
        return String.format("<screenSize width=\"%1$s\" height=\"%2$s\" scale=\"1\"/>",
            deviceSize.first,
            deviceSize.second);
    }
}
