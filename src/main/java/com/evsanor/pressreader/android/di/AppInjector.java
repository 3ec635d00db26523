/*
 * Lists the member-injection targets of the component that AppContainer builds with
 * ActivityComponent.builder() and publishes through ServiceHolder. Each inject overload supplies
 * one screen or controller type, and the overload is chosen by the static type of the argument.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article.CategoryFeedFragment;
import com.evsanor.pressreader.android.article.NewsfeedController;
import com.evsanor.pressreader.android.article.PaymentConfirmationFragment;
import com.evsanor.pressreader.android.article.SimilarArticlesController;
import com.evsanor.pressreader.android.core.autodelivery.ui.AutoDeliveryFragment;
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementFragment;
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController;

public interface AppInjector {
    void inject(ArticleViewController fragment);

    void inject(DeviceManagementFragment fragment);

    void inject(NewsfeedController fragment);

    void inject(ThreeDsController fragment);

    void inject(CategoryFeedFragment fragment);

    void inject(AutoDeliveryFragment fragment);

    void inject(SimilarArticlesController fragment);

    void inject(PaymentConfirmationFragment fragment);
}
