package id.ixvavik.meshclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Foreground service that OWNS the BLE connection to the device, so the device
 * stays connected (and message notifications keep arriving) even when the app
 * is backgrounded or the screen is off.
 *
 *   - foreground service with a low-priority "connected" status notification,
 *   - bridge operations exposed as callback-based calls whose results are
 *     forwarded to the web UI via a [JsSink] while the UI is alive,
 *   - RX notifications: pushed to the UI when it's attached, otherwise
 *     parsed natively here and surfaced as a system notification.
 */
public class BleService extends Service implements MeshBle.Listener {
  private static final String TAG = "BleService";

  private static final String CH_SERVICE = "nusamesh_service";
  private static final String CH_MESSAGES = "nusamesh_messages";
  private static final int FG_NOTIF_ID = 1001;

  /** How the service hands results back to the JS bridge when the UI is alive. */
  public interface JsSink {
    void resolve(String id, String json);
    void reject(String id, String message);
    void notify(String characteristicUuid, byte[] value);
    void disconnected();
  }

  public class LocalBinder extends Binder {
    BleService getService() {
      return BleService.this;
    }
  }

  private final IBinder binder = new LocalBinder();
  private MeshBle ble;

  /** Set while the UI is attached; null when it is gone. */
  private volatile JsSink jsSink;
  /** True once we've called startForeground for the current low-priority status notification. */
  private boolean startedForeground = false;

  // Background message sync state.
  private boolean bgSyncing = false;
  private int msgNotifId = 2000;
  /** pubkey-prefix hex -> contact name, refreshed from contact frames. */
  private final Map<String, String> nameCache = new HashMap<>();
  /** Raw inbound message frames received while the UI was detached.
   *  Flushed to the UI when it attaches. */
  private final List<byte[]> bgBuffer = new ArrayList<>();

  @Override
  public void onCreate() {
    super.onCreate();
    ble = new MeshBle(this, this);
    createChannels();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed, so the device link
    // can be re-established without the UI.
    ensureForeground();
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    // ble is created in onCreate, so this is only null if onCreate never ran.
    if (ble != null) ble.disconnect();
    super.onDestroy();
  }

  // ---- UI attach/detach ---------------------------------------------------

  public void setJsSink(JsSink sink) {
    // The sink is set before the drain, so frames arriving from now on go straight to the UI
    // instead of into bgBuffer.
    this.jsSink = sink;
    // UI is back: hand over any messages that arrived while we were in the background.
    if (sink != null) {
      // Copy and clear under the lock, then deliver outside it, so the sink callbacks never run
      // while holding bgBuffer.
      List<byte[]> queued;
      synchronized (bgBuffer) {
        queued = new ArrayList<>(bgBuffer);
        bgBuffer.clear();
      }
      for (byte[] raw : queued) {
        // Queued frames are replayed as notifications on the lowercased TX UUID, the same form
        // onCharacteristicChanged uses for live frames.
        sink.notify(MeshProtocol.TX_UUID.toString().toLowerCase(), raw);
      }
    }
    
  }

  /** True while the BLE link to the device is up. */
  boolean isDeviceConnected() {
    return ble != null && ble.isConnected();
  }

  // ---- Bridge operations (async) ----

  public void bridgeRequestDevice(final String id) {
    // Go foreground before scanning so the service outlives the UI once a device is chosen.
    ensureForeground();
    ble.requestDevice(new MeshBle.ResultCb() {
      @Override
      public void ok(byte[] value) {
        resolve(id, "{}");
      }

      @Override
      public void err(String message) {
        reject(id, message);
      }
    });
  }

  public void bridgeConnect(final String id) {
    ble.connect(new MeshBle.ResultCb() {
      @Override
      public void ok(byte[] value) {
        // Switches the status notification to the connected text, or starts foreground if that had
        // not happened yet.
        ensureForegroundConnected();
        resolve(id, "{}");
      }

      @Override
      public void err(String message) {
        reject(id, message);
      }
    });
  }

  public void bridgeGetCharacteristics(final String id) {
    ble.getCharacteristics(new MeshBle.ResultCb() {
      @Override
      public void ok(byte[] value) {
        // The payload bytes are decoded with the platform default charset and returned as a JSON
        // string literal.
        resolve(id, jsonStr(new String(value)));
      }

      @Override
      public void err(String message) {
        reject(id, message);
      }
    });
  }

  public void bridgeRead(final String id, String characteristicUuid) {
    ble.read(UUID.fromString(characteristicUuid), new MeshBle.ResultCb() {
      @Override
      public void ok(byte[] value) {
        // NO_WRAP keeps the Base64 free of line breaks, which jsonStr would otherwise escape into
        // the value.
        resolve(id, jsonStr(Base64.encodeToString(value, Base64.NO_WRAP)));
      }

      @Override
      public void err(String message) {
        reject(id, message);
      }
    });
  }

  public void bridgeStartNotifications(final String id, String characteristicUuid) {
    ble.enableNotifications(UUID.fromString(characteristicUuid), new MeshBle.ResultCb() {
      @Override
      public void ok(byte[] value) {
        resolve(id, "{}");
      }

      @Override
      public void err(String message) {
        reject(id, message);
      }
    });
  }

  public void bridgeWrite(final String id, String characteristicUuid, String base64Value, boolean withResponse) {
    // Malformed Base64 or a malformed UUID throws IllegalArgumentException here, before any
    // callback, so the caller gets no reject.
    byte[] data = Base64.decode(base64Value, Base64.NO_WRAP);
    ble.write(UUID.fromString(characteristicUuid), data, withResponse, new MeshBle.ResultCb() {
      @Override
      public void ok(byte[] value) {
        resolve(id, "{}");
      }

      @Override
      public void err(String message) {
        reject(id, message);
      }
    });
  }

  public void bridgeDisconnect(final String id) {
    ble.disconnect();
    // Resolves immediately, without waiting for the link to actually close.
    resolve(id, "{}");
  }

  private void resolve(String id, String json) {
    // Read the volatile field once so a concurrent detach cannot null it between the check and the
    // call. With no UI attached the result is dropped.
    JsSink s = jsSink;
    if (s != null) s.resolve(id, json);
  }

  private void reject(String id, String message) {
    JsSink s = jsSink;
    if (s != null) s.reject(id, message);
  }

  // ---- MeshBle.Listener ----

  @Override
  public void onCharacteristicChanged(UUID uuid, byte[] value) {
    // Always cache contact names so notifications can show them, foreground or not.
    if (MeshProtocol.frameCode(value) == MeshProtocol.RESP_CONTACT) {
      // Cached only when both prefix and name parse; a later contact frame with the same prefix
      // overwrites the name.
      String prefix = MeshProtocol.parseContactPrefixHex(value);
      String name = MeshProtocol.parseContactName(value);
      if (prefix != null && name != null) nameCache.put(prefix, name);
    }

    // Read the volatile field once, as in resolve(), so a concurrent detach cannot null it.
    JsSink s = jsSink;
    if (s != null) {
      // Normal path: forward to the web UI.
      s.notify(uuid.toString().toLowerCase(), value);
    } else {
      handleBackgroundFrame(value);
    }
  }

  @Override
  public void onConnectionLost() {
    // Surface the lost link so the UI can react; the service keeps running.
    JsSink s = jsSink;
    if (s != null) s.disconnected();
    // Clears sync state so a later connection does not keep requesting messages from a stale
    // drain.
    bgSyncing = false;
  }

  /**
   * Background RX path, used while the UI is detached. Message frames are queued
   * for the UI ([setJsSink]) and shown as system notifications.
   */
  private void handleBackgroundFrame(byte[] frame) {
    int code = MeshProtocol.frameCode(frame);

    // Push "messages waiting" (0x83) -> request one message (0x0A). Loop on each one.
    if (code == MeshProtocol.PUSH_MSG_WAITING) {
      bgSyncing = true;
      ble.writeFrame(new byte[] {MeshProtocol.CMD_SYNC_NEXT_MESSAGE});
      return;
    }

    MeshProtocol.IncomingMsg msg = MeshProtocol.parseMessage(frame);
    if (msg != null) {
      // Queue the raw frame so the web UI receives it on reopen.
      synchronized (bgBuffer) {
        // Stores a private copy, independent of the caller's array.
        bgBuffer.add(frame.clone());
      }
      postMessageNotification(msg);
      // Keep draining if we're in a background sync.
      if (bgSyncing) {
        // Each message triggers the next request until the device reports no more messages.
        ble.writeFrame(new byte[] {MeshProtocol.CMD_SYNC_NEXT_MESSAGE});
      }
      return;
    }

    // No-more-messages response (0x0A) ends the sync.
    if (code == MeshProtocol.RESP_NO_MORE_MESSAGES) {
      bgSyncing = false;
    }
  }

  // ---- Notifications ----

  private void createChannels() {
    // Channels exist only on API 26+; older versions use the builder without a channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel service = new NotificationChannel(
        CH_SERVICE, "Koneksi Nusamesh", NotificationManager.IMPORTANCE_LOW);
    service.setDescription("Menjaga koneksi ke perangkat agar notifikasi pesan tetap masuk");
    NotificationChannel messages = new NotificationChannel(
        CH_MESSAGES, "Pesan Masuk", NotificationManager.IMPORTANCE_HIGH);
    messages.setDescription("Notifikasi saat ada pesan baru dari mesh");
    messages.enableVibration(true);
    nm.createNotificationChannel(service);
    nm.createNotificationChannel(messages);
  }

  private void ensureForeground() {
    // Idempotent: later calls only change the text through ensureForegroundConnected.
    if (startedForeground) return;
    startForegroundCompat(buildServiceNotification("Menunggu koneksi perangkat…"));
    startedForeground = true;
  }

  private void ensureForegroundConnected() {
    Notification n = buildServiceNotification("Terhubung — notifikasi pesan aktif");
    if (startedForeground) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      // Reposting under FG_NOTIF_ID replaces the status notification text in place.
      if (nm != null) nm.notify(FG_NOTIF_ID, n);
    } else {
      startForegroundCompat(n);
      startedForeground = true;
    }
  }

  private void startForegroundCompat(Notification n) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(FG_NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      } else {
        startForeground(FG_NOTIF_ID, n);
      }
    } catch (Exception e) {
      Log.w(TAG, "startForeground failed: " + e.getMessage());
      try {
        startForeground(FG_NOTIF_ID, n);
      } catch (Exception ignored) {
      }
    }
  }

  private Notification buildServiceNotification(String text) {
    return baseBuilder(CH_SERVICE)
        .setContentTitle("Nusamesh")
        .setContentText(text)
        .setSmallIcon(R.mipmap.ic_launcher_foreground)
        .setOngoing(true)
        .setContentIntent(openAppIntent())
        .build();
  }

  private void postMessageNotification(MeshProtocol.IncomingMsg msg) {
    String body = msg.text == null ? "" : msg.text;
    String title;
    if (msg.isChannel) {
      title = "Channel " + msg.channelIdx;
    } else {
      String prefix = MeshProtocol.toHex(msg.senderPrefix, 0, msg.senderPrefix.length);
      String known = nameCache.get(prefix);
      // Falls back to the first 6 hex chars, e.g. "a1b2c3d4e5f6" becomes "Kontak a1b2c3". Math.min
      // covers shorter prefixes.
      title = known != null ? known : ("Kontak " + prefix.substring(0, Math.min(6, prefix.length())));
    }
    Notification n = baseBuilder(CH_MESSAGES)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setSmallIcon(R.mipmap.ic_launcher_foreground)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL)
        .setContentIntent(openAppIntent())
        .build();
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Each message gets its own id, counting up from 2000, so notifications stack and never
    // replace FG_NOTIF_ID (1001).
    if (nm != null) nm.notify(msgNotifId++, n);
  }

  private Notification.Builder baseBuilder(String channel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return new Notification.Builder(this, channel);
    }
    return new Notification.Builder(this);
  }

  private PendingIntent openAppIntent() {
    Intent launch = new Intent(this, MainActivity.class);
    launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // All notifications share request code 0, so they reuse one PendingIntent. FLAG_IMMUTABLE is
    // required when targeting API 31+.
    return PendingIntent.getActivity(this, 0, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Escapes only quote, backslash, \n and \r. Example: a"b becomes "a\"b" including the
   * surrounding quotes.
   */
  static String jsonStr(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else sb.append(c);
    }
    sb.append('"');
    return sb.toString();
  }
}
