/*
 * Builds one newsstand ad from the attributes of a single parsed XML element and attaches it to
 * library items it matches. The constructor reads every value once, and the class has no setters.
 * applyAds checks each ad in the list with matches. Each ad that matches is passed to the item's
 * setSupplements in list order. StretchMode turns the stretching attribute into an enum that falls
 * back to NONE.
 */
package com.evsanor.pressreader.android.core.ads;

import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class NewsstandAd {

    private String contentId;
    private boolean undated;
    private Date date;

    private String url;
    private String unreadUrl;
    private String adviseUrl;
    private String adviceNewstandUrl;
    private String newstandUrl;
    private String unreadNewstandUrl;
    private StretchMode stretching;
    private int position;

    public NewsstandAd(Attributes attr) {
        this.contentId = attr.getValue("cid");
        try {
            String dateStr = attr.getValue("date");
            // A missing date, or one starting with 1/1/0001, marks the ad as undated and leaves
            // date null. matches then skips its date test for this ad.
            if (dateStr == null || dateStr.startsWith("1/1/0001")) {
                undated = true;
            } else {
                date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(dateStr);
            }
        } catch (ParseException e) {
            // An unparseable date falls back to the current time instead of undated. The ad then
            // matches only issue ids that carry today's date.
            date = new Date();
        }
        this.url = attr.getValue("url");
        this.unreadUrl = attr.getValue("unreadUrl");
        this.adviseUrl = attr.getValue("adviseUrl");
        this.stretching = StretchMode.parse(attr.getValue("stretchingNewstand"));
        this.position = Values.parseIntOrDefault(attr.getValue("positionNewstand"), -1);
        this.newstandUrl = attr.getValue("urlNewstand");
        this.unreadNewstandUrl = attr.getValue("unreadUrlNewstand");
        this.adviceNewstandUrl = attr.getValue("adviceUrlNewstand");
    }

    public String getAdviseUrl() {
        return adviseUrl;
    }

    public String getContentId() {
        return contentId;
    }

    public Date getDate() {
        return date;
    }

    public String getAdviceNewstandUrl() {
        return adviceNewstandUrl;
    }

    public String getUnreadNewstandUrl() {
        return unreadNewstandUrl;
    }

    public String getNewstandUrl() {
        return newstandUrl;
    }

    public String getUnreadUrl() {
        return unreadUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUndated() {
        return undated;
    }

    /**
     * Uses the same MM/dd/yyyy pattern the constructor parses, so a formatted date can be read
     * back to the same day.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
    }

    public boolean hasAdviseUrl() {
        return !Values.isEmpty(adviseUrl);
    }

    public boolean hasUrl() {
        return !Values.isEmpty(url);
    }

    public boolean hasAdviceNewstandUrl() {
        return !Values.isEmpty(adviceNewstandUrl);
    }

    public boolean hasNewstandUrl() {
        return !Values.isEmpty(newstandUrl);
    }

    public boolean hasUnreadNewstandUrl() {
        return !Values.isEmpty(unreadNewstandUrl);
    }

    public boolean hasUnreadUrl() {
        return !Values.isEmpty(unreadUrl);
    }

    /**
     * The content id must equal the item's cid and must not be null. A dated ad also needs the
     * item's issue id to start with the cid followed by the date as yyyyMMdd. For example, cid
     * "abc" dated 03/15/2021 needs an issue id starting with "abc20210315".
     */
    public static boolean matches(NewsstandAd ad, MyLibraryItem item) {
        return ad.getContentId().equals(item.getCid())
                && (ad.isUndated() || item.getIssueId()
                        .startsWith(ad.getContentId() + new SimpleDateFormat("yyyyMMdd", Locale.US).format(ad.getDate())));
    }

    public static void applyAds(List<NewsstandAd> ads, MyLibraryItem item) {
        for (NewsstandAd ad : ads) {
            if (NewsstandAd.matches(ad, item)) {
                item.setSupplements(ad);
            }
        }
    }

    public enum StretchMode {
        WIDTH, HEIGHT, FULL_SIZE, NONE;

        public static StretchMode parse(String val) {
            if (val == null) {
                return NONE;
            }
            // Matching ignores case, so "FullSize" gives FULL_SIZE. Null and unknown values both
            // give NONE.
            switch (val.toLowerCase()) {
                case "width":
                    return WIDTH;
                case "height":
                    return HEIGHT;
                case "fullsize":
                    return FULL_SIZE;
                case "none":
                default:
                    return NONE;
            }
        }
    }
}
