/*
 * Describes one page of an issue as read from JSON. It holds the page size and number, the cid,
 * the publication name, the version and the ticket. The ISO issue date is turned into a compact
 * form and a display form. The constructor also derives an image sample size and a thumbnail width
 * from the page size, using `getBaseWidth` and `getScaledHeight`.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IssuePage {
    /**
     * These three formatters are static, so every page and caller shares them.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static SimpleDateFormat displayDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    
    private int pageWidth;
    private int pageHeight;
    /**
     * The 1 only applies to the private no-argument constructor, because the JSON constructor
     * always overwrites it.
     */
    private int pageNumber = 1;
    private String cid;
    private String issueDate;
    private String displayDate;
    private int issueVersion;
    private String ticket;
    private int sampleSize;
    private int thumbnailWidth;
    
    private String publicationName;

    private IssuePage () {
    }
    
    public IssuePage(JsonObject jsonPage) {
        this.pageWidth = JsonHelper.getIntLower(jsonPage, "PageWidth");
        this.pageHeight = JsonHelper.getIntLower(jsonPage, "PageHeight");
        this.pageNumber = JsonHelper.getIntLower(jsonPage, "PageNumber");
        this.cid = JsonHelper.getStringLower(jsonPage, "CID");
        this.publicationName = JsonHelper.getStringLower(jsonPage, "PublicationName");
        
        // If the date is missing or cannot be parsed, the stack trace is printed and both
        // `issueDate` and `displayDate` stay null. The rest of the fields are still read.
        try {
            Date parsedIssueDate = dateFormat.parse(JsonHelper.getStringLower(jsonPage, "IssueDate"));
            this.issueDate = compactDateFormat.format(parsedIssueDate);
            this.displayDate = displayDateFormat.format(parsedIssueDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        this.issueVersion =  JsonHelper.getIntLower(jsonPage, "IssueVersion");
        this.ticket = JsonHelper.getStringLower(jsonPage, "Ticket");
        
        // The sample size comes from the base width, which is the real width for page 1 and 480
        // for any other page.
        this.sampleSize = ImageSizeBuckets.nearestLargeSize(getBaseWidth());
        // Divides the page width by the sample size and multiplies the result by the scaled
        // height. For example, a width of 400, a sample size of 800 and a scaled height of 1000
        // give 500.
        this.thumbnailWidth = (int) (this.pageWidth * 1.f / this.sampleSize * getScaledHeight());
    }
    
    /**
     * Page 1 keeps its own height. Any other page is scaled to the 480 base width while keeping
     * its aspect ratio. For example, a page 960 wide and 1200 high gives 480 / 960 × 1200 = 600.
     */
    public int getScaledHeight() {
        return (pageNumber == 1) ? pageHeight : (int) (1.f * getBaseWidth() / pageWidth * pageHeight);
    }

    public int getBaseWidth() {
        return (pageNumber == 1) ? pageWidth : 480;
    }    
    
    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public String getCid() {
        return cid;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public int getIssueVersion() {
        return issueVersion;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageNumber() {
        return pageNumber;
    }
    public int getPageWidth() {
        return pageWidth;
    }

    public String getTicket() {
        return ticket;
    }
}
