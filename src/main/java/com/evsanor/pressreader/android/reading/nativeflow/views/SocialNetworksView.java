/*
 * Inflates a row of contact buttons (Facebook, Twitter, Google Plus, website, e-mail and phone)
 * and shows each one only when its bind method gets a non-empty value. Every bind call sets its
 * button's visibility and installs a click handler that starts an external activity. A button
 * never bound keeps the layout's default visibility.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;

public class SocialNetworksView extends LinearLayout {
    private final View facebookButton;
    private final View twitterButton;
    private final View googlePlusButton;
    private final View websiteButton;
    private final View emailButton;
    private final View phoneButton;

    public SocialNetworksView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the layout's views as children, so the buttons are
        // looked up inside this view.
        View contents = LayoutInflater.from(context).inflate(ResIdsMain.socialNetworksView, this);

        facebookButton = contents.findViewById(ViewIds.socialFacebook);
        twitterButton = contents.findViewById(ViewIds.socialTwitter);
        googlePlusButton = contents.findViewById(ViewIds.socialGooglePlus);
        websiteButton = contents.findViewById(ViewIds.socialWebsite);
        emailButton = contents.findViewById(ViewIds.socialEmail);
        phoneButton = contents.findViewById(ViewIds.socialPhone);
    }

    private void openUri(Uri uri, View item) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // When no installed app handles the intent, startActivity throws; the exception is
        // swallowed here, as in the e-mail and phone handlers, so the tap does nothing.
        try {
            getContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * A null uri hides the button; otherwise the listener captures that uri, so a later bind
     * replaces both the visibility and the target.
     */
    private void bindLink(final View targetView, final Uri uri) {
        if (uri != null) {
            targetView.setVisibility(VISIBLE);
            targetView.setOnClickListener(v -> openUri(uri, v));
        } else {
            targetView.setVisibility(GONE);
        }
    }

    public void bindEmail(final String email) {
        if (!TextUtils.isEmpty(email)) {
            emailButton.setVisibility(VISIBLE);
            emailButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SEND with type message/rfc822 and the address inside a String array
                    // in EXTRA_EMAIL, the form that extra takes, directs the request to apps that
                    // handle mail messages.
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    intent.setType("message/rfc822");

                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            emailButton.setVisibility(GONE);
        }
    }

    public void bindFacebook(String value) {
        bindLink(facebookButton, TextUtils.isEmpty(value) ? null : Uri.parse(String.format("https://www.facebook.com/%s", value)));
    }

    public void bindGooglePlus(String value) {
        bindLink(googlePlusButton, TextUtils.isEmpty(value) ? null : Uri.parse(String.format("https://plus.google.com/%s", value)));
    }

    public void bindPhone(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            phoneButton.setVisibility(GONE);
        } else {
            phoneButton.setVisibility(VISIBLE);
            phoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fromParts builds a tel: URI; ACTION_DIAL opens the dialer with the number
                    // filled in and does not place the call.
                    final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    try {
                        getContext().startActivity(dialIntent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void bindTwitter(String value) {
        // Here the value is sent as the user_id query parameter, not as a handle in the path.
        bindLink(twitterButton, TextUtils.isEmpty(value) ? null : Uri.parse(String.format("https://twitter.com/intent/user?user_id=%s", value)));
    }

    public void bindWebsite(String value) {
        if (TextUtils.isEmpty(value)) {
            bindLink(websiteButton, null);
        } else {
            if (!value.toLowerCase().startsWith("http")) {
                value = "http://" + value;
            }

            bindLink(websiteButton, Uri.parse(value));
        }
    }
}
