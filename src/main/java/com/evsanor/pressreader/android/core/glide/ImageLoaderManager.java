/*
 * Runs image-loading tasks on a shared thread pool, cancelling the task previously registered for
 * the same view key whenever a new one is submitted, and provides the view-tag and URL-hashing
 * helpers those tasks use.
 */
package com.evsanor.pressreader.android.core.glide;

import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.TaskExecutor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoaderManager extends TaskExecutor {

    private static ImageLoaderManager instance;

    /**
     * Resource id under which each view stores the tag of the load it currently expects.
     */
    private static int tagKey = R.id.LoadTag;

    /**
     * Latest submitted task per taskKey, so a new request for the same view can cancel the old
     * one.
     */
    private final ConcurrentMap<Integer, ImageTask> tasks = new ConcurrentHashMap<>();

    public ImageLoaderManager(String name) {
        super("ImageLoaderManager-" + name);
        executor = new ThreadPoolExecutor(CPU_COUNT * 2, CPU_COUNT * 2, 1, TimeUnit.SECONDS, createQueue(), new NamedThreadFactory(this.name)) {
            // Drops the finished task's key from the registry once it has run.
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                ImageTask task = (ImageTask) r;
                tasks.remove(task.taskKey());
                super.afterExecute(r, t);
            }

            // Cancels any task already registered for this key before recording and queueing the
            // new one.
            @Override
            public void execute(Runnable command) {
                ImageTask task = (ImageTask) command;
                cancelTask(tasks.get(task.taskKey()));
                tasks.put(task.taskKey(), task);
                super.execute(task);
            }
        };
    }

    public static String hashUrl(String url) {
        url = url.replaceAll("http://[^/]+/", "/");
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mDigest.update(url.getBytes());
        BigInteger bigInt = new BigInteger(mDigest.digest()).abs();
        return bigInt.toString(Character.MAX_RADIX);
    }

    public static ImageLoaderManager getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderManager.class) {
                if (instance == null)
                    instance = new ImageLoaderManager("Default");
            }
        }
        return instance;
    }

    public static Object getViewTag(View view) {
        return view != null ? view.getTag(tagKey) : null;
    }

    public static void setViewTag(View view, Object object) {
        if (view != null)
            view.setTag(tagKey, object);
    }

    /**
     * Also forgets all task registrations after shutting down the executor.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        tasks.clear();
    }

    public enum ImageScaleMode {
        None,
        Width,
        Height
    }
}
