/*
 * Exposes an object to a WebView page so that its script can call into the app. Each annotated
 * method reposts the call, with its arguments, to the main looper and then hands it to the
 * Callback given at construction. The callback therefore runs later, in the order the calls were
 * posted and never inside the script's call, and the script gets no return value.
 */
package com.talvozo.pixco;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

    /**
     * Implemented by the host, which receives the page's strings as they were passed.
     */
    public interface Callback {
        void escortSetting();
        void showNotification(String TextToBeShown, String titleToBeShown);
        void bookAuthor(String author);
        void prepareDownload(String url);
    }

    private final Callback callback;
    // the page calls in on the WebView's thread; the callback works on the main one
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback is only used later, on the main thread, so a null here would fail there and not
     * at construction.
     */
    public JavaScriptInterface(Callback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void escortSetting() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.escortSetting();
            }
        });
    }

    @JavascriptInterface
    public void showNotification(final String TextToBeShown, final String titleToBeShown) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.showNotification(TextToBeShown, titleToBeShown);
            }
        });
    }

    @JavascriptInterface
    public void bookAuthor(final String author) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.bookAuthor(author);
            }
        });
    }

    @JavascriptInterface
    public void prepareDownload(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.prepareDownload(url);
            }
        });
    }
}
