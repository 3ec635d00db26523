package com.evsanor.pressreader.android.core.catalog.bundles;

public class BundleItem {

    private long expirationDate;
    private String name;
    private boolean active;

    /**
     * expirationDate stays 0 until setExpirationDate is called; name is set here and has no getter.
     */
    public BundleItem(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public boolean isActive() {
        return active;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }
}
