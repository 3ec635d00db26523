package com.evsanor.pressreader.android.core;

import android.content.Context;

/**
 * Base class for a task that reports success or error to its listeners.
 */
public abstract class BaseTask {
    protected final Context context;
    protected SuccessListener successListener;
    protected ErrorListener errorListener;

    protected String tag;

    protected FinishListener finishListener;

    public BaseTask(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when no listener is set, so a task may run without listeners.
     */
    protected void notifySuccess() {
        if (successListener != null) {
            successListener.onSuccess();
        }
    }

    protected void notifyError() {
        if (errorListener != null) {
            errorListener.onError();
        }
    }

    /**
     * Setters return this for chaining; setting again replaces the previous listener, as only one
     * of each kind is held.
     */
    public BaseTask setSuccessListener(SuccessListener listener) {
        this.successListener = listener;
        return this;
    }

    public BaseTask setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public BaseTask setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    public abstract void execute();

    public interface SuccessListener {
        void onSuccess();
    }

    public interface ErrorListener {
        void onError();
    }

    public interface FinishListener {
        void onFinish();
    }
}
