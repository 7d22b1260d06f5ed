/*
 * Robolectric tests for the app's Web Bluetooth bridge (the "AndroidBle" JavaScript interface) and
 * for MeshBle, run against a simulated mesh radio. radioAdvertises queues a scan result for a fake
 * device. Its connection interceptor builds the GATT service only once the app opens a GATT
 * client. Tests call the bridge with AppHost.js and compare the last JavaScript the WebView
 * evaluated with the expected __bleResolve, __bleReject or __bleNotify string. The fields are
 * filled in order (radioAdvertises, then the app's connect for gatt, rx and tx, then page for
 * web), so fromRadio and lastJs only work after those steps.
 */
package id.ixvavik.meshclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebBluetoothTest {
    /**
     * Kept as strings because the expected JavaScript names characteristics by UUID text.
     */
    private static final String RX = MeshProtocol.RX_UUID.toString();
    private static final String TX = MeshProtocol.TX_UUID.toString();
    /**
     * Six-byte sender prefix of a known contact; the background test registers it under the name
     * "Budi".
     */
    private static final byte[] BUDI = {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, 0x01, 0x02, 0x03};
    /**
     * Prefix of a sender never sent as a contact, so its notification title falls back to "Kontak
     * " plus the hex of its first three bytes, "deadbe".
     */
    private static final byte[] STRANGER = {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef, 0x00, 0x01};

    // radio mesh yang diperankan tes
    private BluetoothAdapter adapter;
    private BluetoothDevice radio;
    /**
     * Set by the connection interceptor each time the app opens a GATT client, so a reconnect
     * replaces it.
     */
    private BluetoothGatt gatt;
    /**
     * Recreated by the interceptor on every connect, so values set before a connect are lost.
     */
    private BluetoothGattCharacteristic rx, tx;
    /**
     * Set by page(); lastJs reads from it.
     */
    private WebView web;

    /** J4: halaman memanggil AndroidBle seperti polyfill; hasil kembali lewat window.__ble*. */
    @Test public void pageTalksToRadioThroughAndroidBle() throws Exception {
        radioAdvertises();
        Object ble = page(AppHost.launch(new Intent(AppHost.app(), MainActivity.class)));

        // The filter names the mesh service UUID that the queued scan record advertises, so the
        // scan matches and the promise resolves with "{}".
        AppHost.js(ble, "requestDevice", "r1", "{\"filters\":[{\"services\":[\"" + MeshProtocol.SERVICE_UUID + "\"]}]}");
        assertEquals(resolved("r1", "{}"), lastJs());
        AppHost.js(ble, "connect", "c1");
        shadowOf(radio).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(resolved("c1", "{}"), lastJs());
        AppHost.js(ble, "getCharacteristics", "g1");
        // One JSON string with the UUIDs joined by a comma, RX before TX, which is the order
        // radioAdvertises adds them.
        assertEquals(resolved("g1", "\"" + RX + "," + TX + "\""), lastJs());

        // Bytes 1,2,3 Base64-encode to "AQID", the value the read should resolve with.
        rx.setValue(new byte[] {1, 2, 3});
        AppHost.js(ble, "read", "rd1", RX);
        assertEquals(resolved("rd1", "\"AQID\""), lastJs());

        AppHost.js(ble, "startNotifications", "n1", TX);
        assertEquals(resolved("n1", "{}"), lastJs());
        // Bytes 5,6 encode to "BQY=".
        fromRadio(new byte[] {5, 6});
        assertEquals("window.__bleNotify && window.__bleNotify('" + TX + "','BQY=')", lastJs());

        // "CgE=" decodes to bytes 10,1, which must reach the radio unchanged.
        AppHost.js(ble, "write", "w1", RX, "CgE=", true);
        assertArrayEquals(new byte[] {10, 1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(resolved("w1", "{}"), lastJs());

        AppHost.js(ble, "disconnect", "d1");
        assertEquals(resolved("d1", "{}"), lastJs());
    }

    /** J4: layanan belum terikat, Bluetooth mati, radio tak ditemukan, MTU ditolak, baca gagal, link putus. */
    @Config(shadows = BusyGatt.class)
    @Test public void failuresRejectThePageCall() throws Exception {
        AppHost.bindableBleService();
        // The activity is only created here, so the connect call below is made before the page is
        // started or resumed.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create();
        AppHost.js(page(early.get()), "connect", "e1");
        early.start().resume().visible();
        assertEquals(rejected("e1", "Layanan BLE belum siap"), lastJs());

        Object ble = page(AppHost.launch(new Intent(AppHost.app(), MainActivity.class)));
        adapter = AppHost.app().getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is switched off before any scan, so requestDevice must reject at once.
        shadowOf(adapter).setEnabled(false);
        AppHost.js(ble, "requestDevice", "r1", "{}");
        assertEquals(rejected("r1", "Bluetooth tidak aktif"), lastJs());

        shadowOf(adapter).setEnabled(true);
        AppHost.js(ble, "requestDevice", "r2", "{}");
        // No scan result is queued in this test yet, so ten seconds of main-looper time let the
        // search run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(rejected("r2", "Perangkat Nusamesh tidak ditemukan"), lastJs());

        radioAdvertises();
        // The BusyGatt shadow refuses the MTU request, yet this connect must still resolve its
        // notification call.
        connect(ble);                          // stack sibuk menolak requestMtu: discovery tetap jalan
        AppHost.js(ble, "read", "rd1", TX);     // TX tidak bisa dibaca: gagal, dicoba ulang 1,5 s lagi
        // The last JavaScript is still the resolve for n0 from connect, which shows rd1 is not
        // settled straight away.
        assertEquals(resolved("n0", "{}"), lastJs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(rejected("rd1", "readCharacteristic gagal"), lastJs());

        shadowOf(radio).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("window.__bleDisconnected && window.__bleDisconnected()", lastJs());
        // Held because the reconnect below makes the interceptor overwrite gatt with a new client.
        BluetoothGatt dropped = gatt;
        AppHost.js(ble, "connect", "c2");      // sambung ulang: klien GATT lama dilepas
        assertTrue(shadowOf(dropped).isClosed());
    }

    /** Antrean GATT: op yang dimulai dari callback op lain tetap aktif sampai hasilnya tiba. */
    @Test public void queueKeepsOpStartedFromCallback() {
        radioAdvertises();
        // Uses MeshBle directly with a service from Robolectric, without an activity or a WebView.
        MeshBle ble = new MeshBle(AppHost.app(), Robolectric.setupService(BleService.class));
        List<String> results = new ArrayList<>();
        MeshBle.ResultCb log = new MeshBle.ResultCb() {
            // A null value logs "ok"; any other value is logged as UTF-8 text.
            @Override public void ok(byte[] v) { results.add(v == null ? "ok" : new String(v, StandardCharsets.UTF_8)); }
            @Override public void err(String e) { results.add(e); }
        };
        ble.requestDevice(log);
        ble.connect(log);
        shadowOf(radio).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppHost.idle();
        ble.enableNotifications(MeshProtocol.TX_UUID, new MeshBle.ResultCb() {
            // Starts a read from inside another operation's success callback; the queue must keep
            // it pending until its result arrives.
            @Override public void ok(byte[] v) { ble.read(MeshProtocol.RX_UUID, log); }   // radio belum menjawab
            @Override public void err(String e) { results.add(e); }
        });
        rx.setValue("Hai".getBytes(StandardCharsets.UTF_8));
        // Delivers the read result by hand. The expected list is the device address from
        // requestDevice, "ok" from connect, then "Hai" from this read.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, rx, BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of("AA:BB:CC:DD:EE:01", "ok", "Hai"), results);
    }

    /** Stack BLE yang sibuk: requestMtu ditolak tanpa callback. */
    @Implements(BluetoothGatt.class)
    public static class BusyGatt extends ShadowBluetoothGatt {
        /**
         * Returns false and never calls onMtuChanged, like a stack that refuses the request.
         */
        @Implementation protected boolean requestMtu(int mtu) { return false; }
    }

    /** J5: halaman pergi → sync pesan dari radio + notifikasi; halaman kembali → frame diputar ulang. */
    @Test public void backgroundSyncNotifiesAndReplaysToPage() throws Exception {
        radioAdvertises();
        ActivityController<MainActivity> activity = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
        connect(page(activity.get()));
        // Pausing the activity stands for the page going away, which switches the app to syncing
        // messages itself.
        activity.pause();

        fromRadio(contact(BUDI, "Budi"));
        // A contact frame alone must not make the app ask the radio for messages.
        assertFalse(appAskedNext());
        fromRadio(new byte[] {(byte) MeshProtocol.PUSH_MSG_WAITING});
        // The waiting-message push starts the sync: the app writes CMD_SYNC_NEXT_MESSAGE to RX.
        assertTrue(appAskedNext());
        byte[][] messages = {
            message(MeshProtocol.RESP_CONTACT_MSG_RECV, BUDI, "Halo"),
            message(MeshProtocol.RESP_CHANNEL_MSG_RECV_V3, new byte[] {2}, "Rapat jam 7"),
            message(MeshProtocol.RESP_CONTACT_MSG_RECV_V3, STRANGER, "Siapa ini?"),
        };
        // Each received message makes the app ask for the next one, until the radio answers that
        // there are no more.
        for (byte[] m : messages) {
            fromRadio(m);
            assertTrue(appAskedNext());
        }
        fromRadio(new byte[] {MeshProtocol.RESP_NO_MORE_MESSAGES});
        assertFalse(appAskedNext());

        // Maps notification body to title so each message can be checked whatever order the
        // notifications are in.
        Map<String, String> titles = new HashMap<>();
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.put(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)),
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertEquals("Budi", titles.get("Halo"));
        // A channel message is titled with its channel index, which is byte 2 in the frame built
        // above.
        assertEquals("Channel 2", titles.get("Rapat jam 7"));
        assertEquals("Kontak deadbe", titles.get("Siapa ini?"));

        activity.resume();
        List<String> replayed = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time because the shadow keeps only the last evaluated
        // script. Consecutive duplicates are skipped, so the list holds each distinct call once.
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (replayed.isEmpty() || !js.equals(replayed.get(replayed.size() - 1))) replayed.add(js);
        }
        List<String> expected = new ArrayList<>();
        for (byte[] m : messages) {
            expected.add("window.__bleNotify && window.__bleNotify('" + TX + "','"
                    + Base64.getEncoder().encodeToString(m) + "')");
        }
        // Only the last three entries are compared: the replay must end with the three message
        // frames in their original order, each as Base64 on TX.
        assertEquals(expected, replayed.subList(replayed.size() - 3, replayed.size()));
    }

    /** Aturan MeshProtocol: offset teks keempat kode pesan, frame terpotong, nama kontak di offset 100. */
    @Test public void protocolParsesMessagesAndContacts() {
        assertEquals("Halo", MeshProtocol.parseMessage(message(MeshProtocol.RESP_CONTACT_MSG_RECV, BUDI, "Halo")).text);
        assertEquals("Halo", MeshProtocol.parseMessage(message(MeshProtocol.RESP_CONTACT_MSG_RECV_V3, BUDI, "Halo")).text);
        MeshProtocol.IncomingMsg ch = MeshProtocol.parseMessage(message(MeshProtocol.RESP_CHANNEL_MSG_RECV, new byte[] {4}, "Hai"));
        assertTrue(ch.isChannel);
        assertEquals(4, ch.channelIdx);
        assertEquals("Hai", ch.text);
        assertEquals("Hai", MeshProtocol.parseMessage(message(MeshProtocol.RESP_CHANNEL_MSG_RECV_V3, new byte[] {4}, "Hai")).text);
        assertArrayEquals(BUDI, MeshProtocol.parseMessage(message(MeshProtocol.RESP_CONTACT_MSG_RECV_V3, BUDI, "")).senderPrefix);

        // A contact message needs more than these four bytes, so the cut frame gives null instead
        // of an exception.
        assertNull(MeshProtocol.parseMessage(new byte[] {MeshProtocol.RESP_CONTACT_MSG_RECV, 1, 2, 3}));
        // A push code is not a message, so parsing it gives null.
        assertNull(MeshProtocol.parseMessage(new byte[] {(byte) MeshProtocol.PUSH_MSG_WAITING}));

        byte[] c = contact(BUDI, "Budi");
        assertEquals("Budi", MeshProtocol.parseContactName(c));
        assertEquals("a1b2c3010203", MeshProtocol.parseContactPrefixHex(c));
        // A frame cut to 100 bytes ends where the name would start, so there is no name.
        assertNull(MeshProtocol.parseContactName(Arrays.copyOf(c, 100)));
    }

    // ---- radio ----

    private void radioAdvertises() {
        adapter = AppHost.app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        radio = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // Runs when the app opens a GATT client: it captures that client and gives it a primary
        // mesh service with RX (read, write) and TX (notify, with a CCCD descriptor).
        shadowOf(radio).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService svc = new BluetoothGattService(MeshProtocol.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(MeshProtocol.RX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            tx = new BluetoothGattCharacteristic(MeshProtocol.TX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(MeshProtocol.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(rx);
            svc.addCharacteristic(tx);
            shadowOf(g).addDiscoverableService(svc);
            // Without this the simulated client does not accept notifications on TX.
            shadowOf(g).allowCharacteristicNotification(tx);
        });
        // iklan BLE: flags + UUID layanan 128-bit (little endian)
        ByteBuffer adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        // Writing the low long before the high one, both little endian, gives the UUID's 16 bytes
        // in reverse, the order advertisements carry them in.
        adv.putLong(MeshProtocol.SERVICE_UUID.getLeastSignificantBits());
        adv.putLong(MeshProtocol.SERVICE_UUID.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(radio, ScanRecord.parseFromBytes(adv.array()), -50, 0));
    }

    /**
     * Brings the bridge to a connected, notifying state. It idles the looper after the connection
     * change and after enabling notifications, so each step finishes before the next.
     */
    private void connect(Object ble) throws Exception {
        AppHost.js(ble, "requestDevice", "r0", "{}");
        AppHost.js(ble, "connect", "c1");
        shadowOf(radio).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppHost.idle();
        AppHost.js(ble, "startNotifications", "n0", TX);
        AppHost.idle();
    }

    private void fromRadio(byte[] frame) {
        tx.setValue(frame);
        // Imitates a TX notification by calling the app's own GATT callback directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }

    /** Apakah app menulis CMD_SYNC_NEXT_MESSAGE ke RX sejak terakhir dicek. */
    private boolean appAskedNext() {
        // The test relies on the app's write leaving its bytes in rx's value.
        boolean asked = Arrays.equals(new byte[] {MeshProtocol.CMD_SYNC_NEXT_MESSAGE}, rx.getValue());
        // Clears the value so the next check sees only writes made after this one.
        rx.setValue(new byte[0]);
        return asked;
    }

    private static byte[] contact(byte[] prefix, String name) {
        // Contact frame: code at offset 0, prefix at offsets 1 to 6, UTF-8 name from offset 100,
        // the rest zero. A name longer than 40 bytes would overrun the 140-byte array.
        byte[] f = new byte[140];
        f[0] = MeshProtocol.RESP_CONTACT;
        System.arraycopy(prefix, 0, f, 1, 6);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, f, 100, n.length);
        return f;
    }

    /** code, [3 byte V3], channel idx / prefix 6 byte, ts(4) txt_type path_len, teks. */
    private static byte[] message(int code, byte[] from, String text) {
        boolean v3 = code == MeshProtocol.RESP_CONTACT_MSG_RECV_V3 || code == MeshProtocol.RESP_CHANNEL_MSG_RECV_V3;
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        // "Halo" from BUDI as RESP_CONTACT_MSG_RECV takes 1+6+6+4 = 17 bytes. The V3 code adds 3
        // zero bytes, giving 20. A channel message has a one-byte index in place of the prefix.
        ByteBuffer f = ByteBuffer.allocate(1 + (v3 ? 3 : 0) + from.length + 6 + t.length);
        // The six zero bytes fill the timestamp, text type and path length, which the tests do not
        // check.
        f.put((byte) code).put(new byte[v3 ? 3 : 0]).put(from).put(new byte[6]).put(t);
        return f.array();
    }

    // ---- halaman ----

    private Object page(MainActivity a) {
        web = AppHost.webView(a);
        // The object the app registered under "AndroidBle", called through reflection by
        // AppHost.js.
        return shadowOf(web).getJavascriptInterface("AndroidBle");
    }

    private String lastJs() {
        // Idles first so that script evaluations posted to the main looper have run.
        AppHost.idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static String resolved(String id, String json) {
        return "window.__bleResolve && window.__bleResolve('" + id + "'," + json + ")";
    }

    private static String rejected(String id, String message) {
        // Escapes the message with the app's own BleService.jsonStr so the expected text matches
        // its output exactly.
        return "window.__bleReject && window.__bleReject('" + id + "'," + BleService.jsonStr(message) + ")";
    }
}
