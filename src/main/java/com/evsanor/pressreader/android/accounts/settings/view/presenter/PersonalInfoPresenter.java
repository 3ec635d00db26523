package com.evsanor.pressreader.android.accounts.settings.view.presenter;

import android.widget.Toast;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.accounts.settings.view.userinfo.UserInfoView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.AccountApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.view.avatar.BasePresenter;
import com.evsanor.pressreader.android.view.model.UserInfo;

import g.b.d0.b.a;
import g.b.f0.f_2;
import g.b.g0.d.g_2;
import g.b.x;

public class PersonalInfoPresenter extends BasePresenter {

    private Service service;
    protected UserInfoView view;

    protected UserInfo userInfo;

    public PersonalInfoPresenter(Service service, UserInfoView view) {
        this.service = service;
        this.view = view;
    }

    public PersonalInfoPresenter(Service service, UserInfoView view, UserInfo userInfo) {
        this(service, view);
        this.userInfo = userInfo;
    }

    private g_2<UserInfo> createObserver() {
        return new g_2<>(info -> {
            onLoaded(info);
        }, error -> {
            onLoadError(error);
        });
    }

    private void onLoaded(UserInfo userInfo) {
        this.userInfo = userInfo;
        view.hideLoading();
        // The loaded instance is kept as the baseline that saveUserInfo() sends with the edits.
        // The view gets a new UserInfo built from it.
        view.showUser(new UserInfo(userInfo));
    }

    private void onLoadError(Throwable e) {
        e.printStackTrace();
        view.hideLoading();
        Toast.makeText(view.getContext(), AppContainer.peekInstance().getAppContext().getString(StringIds.genericError), Toast.LENGTH_LONG).show();
    }

    /**
     * Subclasses override this to change how save failures are shown. The default is a toast with
     * the raw message.
     */
    protected void onSaveError(Throwable e) {
        Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void loadUserInfo(boolean forceReload) {
        g_2<UserInfo> observer = createObserver();
        // A cached user is reused unless forceReload is set. It still passes through the observer,
        // so hideLoading() and showUser() run the same way on both paths. Only a network load
        // calls onRetry().
        if (userInfo != null && !forceReload) {
            x.B(userInfo)
                    .D(a.a())
                    .d(observer);
        } else {
            view.onRetry();
            AccountApi.getUserInfo(service)
                    .D(a.a())
                    .d(observer);
        }
        // The observer is tracked so it can be disposed along with the presenter.
        disposables.add(observer);
    }

    /**
     * this.userInfo is the last loaded value and is null if nothing was loaded yet. It is sent
     * together with the edited copy.
     */
    public void saveUserInfo(UserInfo userInfo) {
        view.onRetry();
        disposables.add(
                AccountApi.updateUserInfo(service, this.userInfo, userInfo)
                        .z(a.a())
                        .F(new g.b.f0.a() {
                            @Override
                            public void run() {
                                view.hideLoading();
                                view.onDone();
                            }
                        }, new f_2<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // Loading is hidden before the error handler runs, so an
                                // overriding onSaveError() starts with the spinner already gone.
                                view.hideLoading();
                                onSaveError(throwable);
                            }
                        })
        );
    }
}
