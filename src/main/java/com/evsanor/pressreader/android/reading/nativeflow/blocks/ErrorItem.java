/*
 * Final header row identified by id and type -5; its state stays HeaderItem's constant 2.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

public final class ErrorItem extends HeaderItem {
    @Override
    public long getItemId() {
        return -5L;
    }

    @Override
    public int getType() {
        return -5;
    }
}
