/*
 * Stand-in for androidx.webkit.WebViewFeature (AndroidX WebKit), which no registry these machines
 * reach serves. The real library asks the WebView provider what it supports; this host has no
 * provider, so every feature is reported as unsupported and the app takes its own fallbacks.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
