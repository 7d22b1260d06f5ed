/*
 * Finds one device advertising the mesh service, connects to it over GATT, and runs every GATT
 * request one at a time. Each public call wraps its Android request in an Op. When the matching
 * gattCb callback arrives it calls complete(), which hands the result to that op's ResultCb and
 * starts the next op. Connecting is itself a queued op; it succeeds only after the MTU request and
 * service discovery have found both the RX and TX characteristics. requestDevice must set device
 * before connect, and read, enableNotifications and write need connect to have finished.
 */
package id.ixvavik.meshclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Klien BLE untuk Nusamesh: scan/connect ke layanan {@link MeshProtocol#SERVICE_UUID},
 * serialisasi semua operasi GATT lewat antrean (satu operasi aktif pada satu waktu),
 * dan minta MTU 517 secara tertunda (di-post ke main thread, bukan langsung di
 * callback GATT).
 */
class MeshBle {

    /**
     * Receives events that no request asked for. onConnectionLost fires on every
     * STATE_DISCONNECTED, and notification values arrive as a cloned array.
     */
    interface Listener {
        void onCharacteristicChanged(UUID charUuid, byte[] value);
        void onConnectionLost();
    }

    /**
     * One-shot outcome of a request. ok may get null (connect, writes, notifications), the device
     * address bytes, or the value that was read.
     */
    interface ResultCb {
        void ok(byte[] value);
        void err(String error);
    }

    private static final String TAG = "MeshBle";
    /**
     * After this many milliseconds with no scan result, requestDevice reports that no device was
     * found.
     */
    private static final long SCAN_TIMEOUT_MS = 10_000L;

    private final Context appCtx;
    /**
     * Main-looper handler used for the scan timeout, the deferred MTU request and the delayed read
     * retry.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;

    /**
     * Set by the first matching scan result and kept across disconnect(), so connect can reconnect
     * without scanning again.
     */
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Both are non-null only after a successful discovery. isConnected and charFor depend on that.
     */
    private BluetoothGattCharacteristic rxChar, txChar;
    private ScanCallback scanCb;
    private BluetoothLeScanner scanner;

    /**
     * Also serves as the lock guarding pending.
     */
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    /**
     * The op whose Android request is outstanding. Null means no op is running and the next
     * enqueue starts at once.
     */
    private Op pending;

    MeshBle(Context ctx, Listener listener) {
        this.appCtx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /**
     * exec must either start a GATT request whose callback calls complete, or call complete
     * itself. Otherwise pending never clears and every later op stalls.
     */
    private static class Op {
        final Runnable exec;
        final ResultCb cb;
        Op(Runnable exec, ResultCb cb) { this.exec = exec; this.cb = cb; }
    }

    /**
     * The new op starts right away only when nothing is pending; otherwise the completion of the
     * current op will reach it.
     */
    private void enqueue(Runnable exec, ResultCb cb) {
        synchronized (queue) {
            queue.add(new Op(exec, cb));
            if (pending == null) runNext();
        }
    }

    private void runNext() {
        Op next;
        // Another thread's enqueue (or this op's own callback) may already have started an op.
        synchronized (queue) { if (pending != null) return; next = queue.poll(); pending = next; }
        if (next == null) return;
        // Any exception thrown while starting the request fails the op with that exception's
        // message, and the queue moves on.
        try { next.exec.run(); }
        catch (Exception e) { complete(false, null, e.getMessage()); }
    }

    private void complete(boolean ok, byte[] value, String err) {
        Op cur;
        // Taking and clearing pending under the lock means a callback that arrives with no op
        // pending calls no ResultCb and only advances the queue.
        synchronized (queue) { cur = pending; pending = null; }
        if (cur != null && cur.cb != null) {
            if (ok) cur.cb.ok(value);
            else cur.cb.err(err != null ? err : "BLE op failed");
        }
        // Runs even when no op was pending, so a stray callback can still restart an idle queue.
        runNext();
    }

    // --- Scan (satu perangkat pertama, disaring UUID layanan) ---

    void requestDevice(ResultCb cb) {
        if (isConnected() && device != null) {
            // Perangkat sudah dipilih & terhubung — langsung kembalikan alamatnya.
            cb.ok(device.getAddress().getBytes());
            return;
        }
        BluetoothManager bm = (BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) { cb.err("Bluetooth tidak aktif"); return; }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { cb.err("BLE scanner tidak tersedia"); return; }

        // Single-element array so both the scan callback and the timeout lambda can set it.
        // Whichever of result, failure or timeout comes first wins, and the others return.
        final boolean[] done = {false};
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(MeshProtocol.SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        stopScan();   // scan sebelumnya yang masih jalan dihentikan dulu
        scanCb = new ScanCallback() {
            @Override public void onScanResult(int t, ScanResult r) {
                if (done[0]) return;
                done[0] = true;
                // The first advertiser that passes the service UUID filter is taken; later results
                // are ignored.
                device = r.getDevice();
                stopScan();
                cb.ok(device.getAddress().getBytes());
            }
            @Override public void onScanFailed(int e) {
                if (done[0]) return; done[0] = true;
                stopScan(); cb.err("Scan gagal: " + e);
            }
        };
        try {
            scanner.startScan(filters, settings, scanCb);
        } catch (SecurityException e) {
            // Returning here means the timeout below is never posted.
            cb.err("Izin BLUETOOTH_SCAN belum diberikan"); return;
        }
        // The timeout stays posted after a success, but the done check turns it into a no-op.
        main.postDelayed(() -> {
            if (done[0]) return; done[0] = true;
            stopScan(); cb.err("Perangkat Nusamesh tidak ditemukan");
        }, SCAN_TIMEOUT_MS);
    }

    private void stopScan() {
        // Errors from stopping are swallowed, and nulling scanCb makes repeated calls harmless.
        try { if (scanner != null && scanCb != null) scanner.stopScan(scanCb); } catch (Exception ignored) {}
        scanCb = null;
    }

    // --- Koneksi & discovery ---

    void connect(ResultCb cb) {
        // Already connected: answer at once without queueing anything.
        if (isConnected()) { cb.ok(null); return; }
        if (device == null) { cb.err("Belum ada perangkat dipilih"); return; }
        enqueue(() -> {
            try {
                if (gatt != null) gatt.close();   // klien lama (link putus / gagal) dilepas dulu
                // autoConnect is false, so this is a direct connection attempt over LE transport.
                gatt = device.connectGatt(appCtx, false, gattCb, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) complete(false, null, "connectGatt mengembalikan null");
                // hasil akhir dikirim lewat gattCb → complete()
            } catch (SecurityException e) {
                complete(false, null, "Izin BLUETOOTH_CONNECT belum diberikan");
            }
        }, cb);
    }

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Minta MTU — ditunda supaya keluar dari callback ini dulu.
                main.post(() -> {
                    // 517 bytes is the MTU asked for. If the request throws or is refused,
                    // discovery starts directly, so connect still completes.
                    try { if (!g.requestMtu(517)) g.discoverServices(); } catch (Exception e) { g.discoverServices(); }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing these makes isConnected false and makes charFor return null, so later
                // reads and writes fail before reaching gatt.
                rxChar = txChar = null;
                // Fails whatever op was in flight, including a connect still waiting for
                // discovery.
                if (pending != null) complete(false, null, "GATT disconnected");
                listener.onConnectionLost();
            }
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            g.discoverServices(); // jalan walau MTU gagal
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The status argument is not checked; success depends only on finding the service and
            // both characteristics.
            BluetoothGattService svc = g.getService(MeshProtocol.SERVICE_UUID);
            if (svc != null) {
                rxChar = svc.getCharacteristic(MeshProtocol.RX_UUID);
                txChar = svc.getCharacteristic(MeshProtocol.TX_UUID);
            }
            if (rxChar == null || txChar == null) {
                complete(false, null, "Service/characteristic Nusamesh tidak ditemukan");
                return;
            }
            complete(true, null, null);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue();
            // A null value counts as empty. The status text is used only when the read failed.
            complete(status == BluetoothGatt.GATT_SUCCESS, value == null ? new byte[0] : value,
                    "read status " + status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The error string is built every time but passed on only when status is not
            // GATT_SUCCESS.
            complete(status == BluetoothGatt.GATT_SUCCESS, null, "write status " + status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            complete(status == BluetoothGatt.GATT_SUCCESS, null, "descriptor status " + status);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            // The listener gets its own copy, not the array the characteristic object holds.
            if (value != null) listener.onCharacteristicChanged(c.getUuid(), value.clone());
        }
    };

    // Operasi berikut hanya berguna SETELAH discovery selesai.

    void getCharacteristics(ResultCb cb) {
        // Not queued. On success it returns the two UUID strings joined by a comma, as bytes.
        if (rxChar == null || txChar == null) { cb.err("Karakteristik belum ditemukan"); return; }
        cb.ok((MeshProtocol.RX_UUID + "," + MeshProtocol.TX_UUID).getBytes());
    }

    /** Dicoba ulang sekali (setelah 1,5 detik) bila gagal. */
    void read(UUID charUuid, ResultCb cb) {
        readAttempt(charUuid, cb, 0);
    }

    /**
     * attempt starts at 0. If the first try fails, a new attempt is posted 1500 ms later; it looks
     * up the characteristic again and joins the back of the queue. If that second try fails, its
     * error goes to cb.
     */
    private void readAttempt(UUID charUuid, ResultCb cb, int attempt) {
        BluetoothGattCharacteristic c = charFor(charUuid);
        if (c == null) { cb.err("Karakteristik tidak ada"); return; }
        enqueue(() -> {
            // A false return means no callback will come, so the op is completed here to keep the
            // queue moving.
            if (!gatt.readCharacteristic(c)) complete(false, null, "readCharacteristic gagal");
        }, new ResultCb() {
            @Override public void ok(byte[] v) { cb.ok(v); }
            @Override public void err(String e) {
                if (attempt < 1) main.postDelayed(() -> readAttempt(charUuid, cb, attempt + 1), 1500);
                else cb.err(e);
            }
        });
    }

    void enableNotifications(UUID charUuid, ResultCb cb) {
        BluetoothGattCharacteristic c = charFor(charUuid);
        if (c == null) { cb.err("Karakteristik tidak ada"); return; }
        enqueue(() -> {
            // The return value is ignored; only the descriptor write below decides the outcome.
            gatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor cccd = c.getDescriptor(MeshProtocol.CCCD_UUID);
            // Without the descriptor no GATT write is issued, so the op succeeds immediately.
            if (cccd == null) { complete(true, null, null); return; }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(cccd)) complete(false, null, "writeDescriptor gagal");
        }, cb);
    }

    void write(UUID charUuid, byte[] data, boolean withResponse, ResultCb cb) {
        BluetoothGattCharacteristic c = charFor(charUuid);
        if (c == null) { cb.err("Karakteristik tidak ada"); return; }
        enqueue(() -> {
            c.setWriteType(withResponse
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Because ops run one at a time, no other queued write can change this
            // characteristic's value before the request goes out.
            c.setValue(data);
            if (!gatt.writeCharacteristic(c)) complete(false, null, "writeCharacteristic gagal");
        }, cb);
    }

    /** Antrekan write-with-response ke RX tanpa menunggu hasil; galat hanya dicatat ke log. */
    void writeFrame(byte[] frame) {
        // Always uses write-with-response on RX; success is discarded.
        write(MeshProtocol.RX_UUID, frame, true, new ResultCb() {
            @Override public void ok(byte[] v) {}
            @Override public void err(String e) { Log.w(TAG, "bg write err: " + e); }
        });
    }

    void disconnect() {
        // Errors are swallowed and state is reset anyway. device is kept for a later connect.
        try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (Exception ignored) {}
        gatt = null; rxChar = txChar = null;
        // Queued ops are dropped and their callbacks are never called.
        synchronized (queue) { queue.clear(); pending = null; }
    }

    private BluetoothGattCharacteristic charFor(UUID u) {
        // Any other UUID gives null, which callers report as a missing characteristic.
        if (u.equals(MeshProtocol.RX_UUID)) return rxChar;
        if (u.equals(MeshProtocol.TX_UUID)) return txChar;
        return null;
    }

    /**
     * True only from a successful discovery until disconnect() or a STATE_DISCONNECTED callback
     * clears the characteristics.
     */
    boolean isConnected() { return gatt != null && rxChar != null && txChar != null; }
}
