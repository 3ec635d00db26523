/*
 * Picks the first provider whose supports check accepts a URL and asks it for a VideoInfo. resolve
 * builds the info from the URL alone. resolveAsync fetches it over the network on the RxJava io
 * scheduler. Providers are tried in list order, so the Vimeo check runs before the YouTube one.
 */
package com.evsanor.pressreader.android.reading.nativeflow.imaging;

import io.reactivex.schedulers.Schedulers;

import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VideoInfoResolver {

    /**
     * Order matters: YouTubeProvider.supports returns true for every URL, so it must stay last or
     * Vimeo would never be reached. The initializer reads the app context from AppContainer, so
     * the container must be set up before this class is first used.
     */
    private static List<VideoProvider> providers = new ArrayList<VideoProvider>(2) {{
        add(new VimeoProvider());
        add(new YouTubeProvider(AppContainer.peekInstance().getAppContext()));
    }};

    /**
     * Synchronous and free of I/O. With these two providers the throw is never reached, because
     * YouTube accepts any URL.
     */
    public static VideoInfo resolve(String url) {
        for (VideoProvider provider : providers) {
            if (provider.supports(url))
                return provider.createInfo(url);
        }
        throw new RuntimeException("Service not matched");
    }

    /**
     * Nothing runs until subscription. A RuntimeException from fetchInfo reaches the subscriber as
     * an error, and so does a null result, which a Single may not emit.
     */
    public static Single<VideoInfo> resolveAsync(final String url) {
        return Single.fromCallable(new Callable<VideoInfo>() {
            @Override
            public VideoInfo call() {
                for (VideoProvider provider : providers) {
                    if (provider.supports(url))
                        return provider.fetchInfo(url);
                }
                throw new RuntimeException("Service not matched");
            }
        }).subscribeOn(Schedulers.io());
    }

}
