/*
 * Loads and saves the user's profile for one service and drives a UserInfoView. The last loaded
 * UserInfo is kept as a baseline and sent with the edited copy when saving. Loading reuses that
 * baseline unless a reload is forced, and fetches through AccountApi otherwise. Results arrive on
 * the main thread, and every subscription goes into the inherited disposables.
 */
package com.evsanor.pressreader.android.accounts.settings.view.presenter;

import android.widget.Toast;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.UserInfoView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.view.avatar.BasePresenter;
import com.evsanor.pressreader.android.view.model.UserInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Single;

public class PersonalInfoPresenter extends BasePresenter {

    private Service service;
    protected UserInfoView view;

    /**
     * Set by the three-argument constructor or by each successful load; saveUserInfo sends it as
     * the previous state.
     */
    protected UserInfo userInfo;

    public PersonalInfoPresenter(Service service, UserInfoView view) {
        this.service = service;
        this.view = view;
    }

    public PersonalInfoPresenter(Service service, UserInfoView view, UserInfo userInfo) {
        this(service, view);
        this.userInfo = userInfo;
    }

    /**
     * One observer handles both outcomes; loadUserInfo also adds it to disposables so it can be
     * cancelled.
     */
    private ConsumerSingleObserver<UserInfo> createObserver() {
        return new ConsumerSingleObserver<>(info -> {
            onLoaded(info);
        }, error -> {
            onLoadError(error);
        });
    }

    private void onLoaded(UserInfo userInfo) {
        this.userInfo = userInfo;
        view.hideLoading();
        // The view gets a new UserInfo object built from the stored one, not the baseline object
        // itself.
        view.showUser(new UserInfo(userInfo));
    }

    private void onLoadError(Throwable e) {
        e.printStackTrace();
        view.hideLoading();
        Toast.makeText(view.getContext(), AppContainer.peekInstance().getAppContext().getString(StringIds.genericError), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the exception's message in a toast; PersonalInfoErrorPresenter overrides this with a
     * dialog.
     */
    protected void onSaveError(Throwable e) {
        Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void loadUserInfo(boolean forceReload) {
        ConsumerSingleObserver<UserInfo> observer = createObserver();
        // A cached value skips view.onRetry and the network, but still arrives asynchronously on
        // the main thread.
        if (userInfo != null && !forceReload) {
            Single.just(userInfo)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            view.onRetry();
            AccountApi.getUserInfo(service)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
        disposables.add(observer);
    }

    /**
     * Sends the stored baseline together with the edited info. Both outcomes call view.hideLoading
     * before reporting success or error.
     */
    public void saveUserInfo(UserInfo userInfo) {
        view.onRetry();
        disposables.add(
                AccountApi.updateUserInfo(service, this.userInfo, userInfo)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Action() {
                            @Override
                            public void run() {
                                view.hideLoading();
                                view.onDone();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                view.hideLoading();
                                onSaveError(throwable);
                            }
                        })
        );
    }
}
