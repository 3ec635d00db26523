/*
 * Abstract base for tasks that hold a Context and optional listeners. Subclasses implement execute
 * and call the protected notify methods to report cancel or connect events. The setters return
 * this, so calls can be chained before execute.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;

/**
 * Base class for a task that reports to a cancel and a connected listener.
 */
public abstract class BaseTask {
    protected final Context context;
    protected CancelListener cancelListener;
    protected ConnectedListener connectedListener;

    protected String tag;

    protected FinishListener finishListener;

    public BaseTask(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when no listener was set, so subclasses can notify without checking for null
     * first.
     */
    protected void notifyCancelled() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    protected void notifyConnected() {
        if (connectedListener != null) {
            connectedListener.onConnected();
        }
    }

    public BaseTask setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public BaseTask setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public BaseTask setConnectedListener(ConnectedListener listener) {
        this.connectedListener = listener;
        return this;
    }

    public abstract void execute();

    public interface CancelListener {
        void onCancel();
    }

    public interface ConnectedListener {
        void onConnected();
    }

    public interface FinishListener {
        void onFinish();
    }
}
