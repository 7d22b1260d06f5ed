/*
 * Exposes BLE calls to page JavaScript. Each method looks up BleService anew and, if it is
 * missing, rejects the callback named by cbId through the activity. Otherwise it forwards cbId and
 * the arguments unchanged. cbId identifies the JavaScript callback that the request's outcome
 * settles.
 */
package id.ixvavik.meshclient;

import android.webkit.JavascriptInterface;

/**
 * Jembatan @JavascriptInterface yang meneruskan panggilan BLE dari halaman web ke
 * {@link BleService}; bila layanan belum siap, callback JS langsung ditolak lewat
 * {@link MainActivity}.
 */
class WebBleBridge {
    private final MainActivity host;

    WebBleBridge(MainActivity host) { this.host = host; }

    /**
     * Fetched on every call, so requests start working as soon as the host has a service, without
     * registering the bridge again.
     */
    private BleService svc() { return host.getBleService(); }

    @JavascriptInterface
    public void requestDevice(String cbId, String optionsJson) {
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeRequestDevice(cbId);
    }

    @JavascriptInterface
    public void connect(String cbId) {
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeConnect(cbId);
    }

    @JavascriptInterface
    public void getCharacteristics(String cbId) {
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeGetCharacteristics(cbId);
    }

    @JavascriptInterface
    public void read(String cbId, String charUuid) {
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeRead(cbId, charUuid);
    }

    @JavascriptInterface
    public void startNotifications(String cbId, String charUuid) {
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeStartNotifications(cbId, charUuid);
    }

    @JavascriptInterface
    public void write(String cbId, String charUuid, String base64, boolean withResponse) {
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeWrite(cbId, charUuid, base64, withResponse);
    }

    @JavascriptInterface
    public void disconnect(String cbId) {
        // Even disconnect needs the service; without it the call is rejected rather than treated
        // as done.
        BleService s = svc();
        if (s == null) { host.rejectJs(cbId, "Layanan BLE belum siap"); return; }
        s.bridgeDisconnect(cbId);
    }
}
