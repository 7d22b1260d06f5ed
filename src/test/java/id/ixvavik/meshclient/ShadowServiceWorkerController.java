package id.ixvavik.meshclient;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host tes: Robolectric tidak punya shadow untuk ServiceWorkerController (getInstance() butuh
 * WebView provider). Shadow ini menyimpan client yang dipasang MainActivity supaya tes bisa
 * memanggilnya seperti service worker.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };
    }

    static ServiceWorkerClient client() { return client; }

    @Resetter
    public static void reset() { client = null; }
}
