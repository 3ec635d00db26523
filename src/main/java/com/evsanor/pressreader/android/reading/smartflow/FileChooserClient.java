/*
 * Routes a web page's file-input request to a system image picker and hands the picked result back
 * to the page. onShowFileChooser stores the WebView's callback, first answering any earlier
 * pending one with null, then launchFilePicker starts a chooser for openable images. The hosting
 * activity must forward its onActivityResult to this object. The result then goes to whichever
 * stored callback is set, and that callback is cleared afterwards. A cancelled pick, or a chooser
 * that cannot start, delivers null.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserClient extends WebChromeClient {

    /**
     * May be null; the picker is then never started and the request is answered as cancelled
     * straight away.
     */
    private final Activity activity;

    /**
     * Pending page callbacks, each answered at most once and then cleared; onActivityResult checks
     * uriCallback before uriArrayCallback.
     */
    private ValueCallback<Uri> uriCallback;
    private ValueCallback<Uri[]> uriArrayCallback;

    public FileChooserClient(Activity activity) {
        this.activity = activity;
    }

    private void launchFilePicker(CharSequence title) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        if (activity != null && !activity.isFinishing()) {
            try {
                // Request code 1985 must match the check in onActivityResult. If the chooser
                // cannot be started, the request is answered as cancelled.
                activity.startActivityForResult(Intent.createChooser(i, title), 1985);
                return;
            } catch (Throwable e) {}
        }
        onActivityResult(1985, Activity.RESULT_CANCELED, null);
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        if (requestCode == 1985) {
            if (resultCode == Activity.RESULT_OK && i != null) {
                if (i != null) {
                    if (uriCallback != null) {
                        uriCallback.onReceiveValue(i.getData());
                        uriCallback = null;
                    } else if (uriArrayCallback != null) {
                        try {
                            // parseResult turns the result intent into the Uri array; the finally
                            // clears the callback whether or not parsing succeeded.
                            uriArrayCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            uriArrayCallback = null;
                        }
                    }
                }
            } else {
                if (uriCallback != null) {
                    uriCallback.onReceiveValue(null);
                    uriCallback = null;
                } else if (uriArrayCallback != null) {
                    uriArrayCallback.onReceiveValue(null);
                    uriArrayCallback = null;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An earlier request still waiting is completed with null so it does not stay pending once
        // its callback is replaced.
        if (uriArrayCallback != null) {
            uriArrayCallback.onReceiveValue(null);
        }
        uriArrayCallback = filePathCallback;
        launchFilePicker(fileChooserParams.getTitle());
        // Returning true tells WebView this client has taken over the chooser and will invoke
        // filePathCallback itself.
        return true;
    }
}
