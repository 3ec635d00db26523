/*
 * Base for catalog items holding a numeric id, which is -1 until assigned.
 */
package com.evsanor.pressreader.android.core.catalog;

public abstract class BaseItem {

    protected long id;

    public BaseItem() {
        this.id = -1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
