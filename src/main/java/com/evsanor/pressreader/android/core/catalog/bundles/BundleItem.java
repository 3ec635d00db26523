package com.evsanor.pressreader.android.core.catalog.bundles;

public class BundleItem {

    private long id;
    private String name;
    private boolean active;

    /**
     * id stays 0 until setId is called; name is set here and has no getter.
     */
    public BundleItem(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setId(long id) {
        this.id = id;
    }
}
