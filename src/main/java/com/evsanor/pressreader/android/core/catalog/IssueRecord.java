/*
 * Holds one issue's name, date, number, size and page count. A static helper fetches the latest
 * read issues for a service and stores them as that service's recent orders.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.MyLibraryRecentOrdersTable;
import com.evsanor.pressreader.android.core.net.CatalogApi3;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.Date;
import java.util.List;

public class IssueRecord {

    private String issueName;
    private Date issueDate;
    private int issueNumber;
    private long issueSize;
    private int pageCount;

    public String getIssueName() {
        return issueName;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public long getIssueSize() {
        return issueSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public void setIssueSize(long issueSize) {
        this.issueSize = issueSize;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * The table write sits inside map, so it runs only once the fetch emits its list. A failed
     * fetch skips the write and reaches the subscriber as an error, and a successful write always
     * yields true.
     */
    public static Single<Boolean> refreshIssues(Service service) {
        return CatalogApi3.getLatestReadIssues(service).map(new Function<List<IssueRecord>, Boolean>() {
            @Override
            public Boolean apply(List<IssueRecord> records) {
                MyLibraryRecentOrdersTable.replaceRecentOrders(records, service.getId());
                return true;
            }
        });
    }
}
