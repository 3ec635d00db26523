/*
 * Factory that builds a SyncManager from a PostDraftStore provider. get asks the provider on each
 * call and constructs a new manager every time, and with it a new network subscription.
 */
package com.evsanor.pressreader.android.reading.nativeflow.sync;

import com.evsanor.pressreader.android.reading.nativeflow.cache.PostDraftStore;

import javax.inject.Provider;

public final class SyncManagerFactory implements dagger.internal.Factory<SyncManager> {
  private final Provider<PostDraftStore> provider;

  public SyncManagerFactory(Provider<PostDraftStore> provider) {
    this.provider = provider;
  }

  @Override
  public SyncManager get() {
    return newInstance(provider.get());
  }

  public static SyncManagerFactory create(Provider<PostDraftStore> provider) {
    return new SyncManagerFactory(provider);
  }

  public static SyncManager newInstance(PostDraftStore repository) {
    return new SyncManager(repository);
  }
}
