package com.evsanor.pressreader.android.core.downloading;

import android.content.Context;

import com.evsanor.pressreader.android.di.AppContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's hold on the app's download manager: the listeners added here hear of every library
 * item that changes, until release.
 */
public class DownloadTracker {

    public interface Listener {
        void onItemChanged(long itemId);
    }

    private final List<Listener> listeners = new ArrayList<>();

    public DownloadTracker(Context context) {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        AppContainer.peekInstance().getDownloadManager().addListener(listener);
    }

    public void release() {
        for (Listener listener : listeners) {
            AppContainer.peekInstance().getDownloadManager().removeListener(listener);
        }
        listeners.clear();
    }
}
