/*
 * Stand-in for androidx.webkit.WebViewCompat (AndroidX WebKit), which no registry these machines
 * reach serves. Without a WebView provider no document-start script can be added: callers check
 * WebViewFeature.DOCUMENT_START_SCRIPT first, which this stand-in reports as unsupported.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported by this WebView");
    }
}
