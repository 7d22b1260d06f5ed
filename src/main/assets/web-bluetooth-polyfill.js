/*
 * Web Bluetooth (navigator.bluetooth) di atas bridge window.AndroidBle (WebBleBridge).
 * Setiap panggilan memakai callback id baru; MainActivity menyelesaikannya lewat
 * window.__bleResolve / __bleReject, dan mengirim notifikasi lewat __bleNotify / __bleDisconnected.
 */
(function () {
  'use strict';
  if (!window.AndroidBle || window.__bleResolve) return;   // tanpa bridge, atau sudah terpasang

  let seq = 0;
  let device = null;
  const pending = {};
  const chars = {};   // uuid (huruf kecil) → characteristic

  function call(method, ...args) {
    return new Promise((resolve, reject) => {
      const id = 'ble' + (++seq);
      pending[id] = { resolve, reject };
      window.AndroidBle[method](id, ...args);
    });
  }

  function settle(id, ok, value) {
    const p = pending[id];
    if (!p) return;
    delete pending[id];
    if (ok) p.resolve(value); else p.reject(new Error(value));
  }

  function toBase64(value) {
    const bytes = value instanceof ArrayBuffer
      ? new Uint8Array(value)
      : new Uint8Array(value.buffer, value.byteOffset, value.byteLength);
    let s = '';
    for (let i = 0; i < bytes.length; i++) s += String.fromCharCode(bytes[i]);
    return btoa(s);
  }

  function toDataView(base64) {
    const s = atob(base64);
    const bytes = new Uint8Array(s.length);
    for (let i = 0; i < s.length; i++) bytes[i] = s.charCodeAt(i);
    return new DataView(bytes.buffer);
  }

  class BleCharacteristic extends EventTarget {
    constructor(service, uuid) {
      super();
      this.service = service;
      this.uuid = uuid;
      this.value = null;
    }
    readValue() {
      return call('read', this.uuid).then((b64) => (this.value = toDataView(b64)));
    }
    writeValueWithResponse(value) {
      return call('write', this.uuid, toBase64(value), true).then(() => undefined);
    }
    writeValueWithoutResponse(value) {
      return call('write', this.uuid, toBase64(value), false).then(() => undefined);
    }
    writeValue(value) { return this.writeValueWithResponse(value); }
    startNotifications() {
      return call('startNotifications', this.uuid).then(() => this);
    }
  }

  class BleService {
    constructor(device, uuid) {
      this.device = device;
      this.uuid = uuid;
      this.isPrimary = true;
    }
    getCharacteristic(uuid) {
      const u = String(uuid).toLowerCase();
      return call('getCharacteristics').then((list) => {
        if (list.toLowerCase().split(',').indexOf(u) < 0) throw new Error('Karakteristik tidak ada: ' + u);
        return chars[u] || (chars[u] = new BleCharacteristic(this, u));
      });
    }
  }

  class BleGatt {
    constructor(device) {
      this.device = device;
      this.connected = false;
    }
    connect() {
      return call('connect').then(() => { this.connected = true; return this; });
    }
    disconnect() {
      this.connected = false;
      call('disconnect');
    }
    getPrimaryService(uuid) {
      return Promise.resolve(new BleService(this.device, String(uuid).toLowerCase()));
    }
  }

  class BleDevice extends EventTarget {
    constructor() {
      super();
      this.id = 'nusamesh';
      this.name = 'Nusamesh';
      this.gatt = new BleGatt(this);
    }
  }

  window.__bleResolve = (id, result) => settle(id, true, result);
  window.__bleReject = (id, message) => settle(id, false, message);

  window.__bleNotify = (uuid, base64) => {
    const c = chars[String(uuid).toLowerCase()];
    if (!c) return;
    c.value = toDataView(base64);
    c.dispatchEvent(new Event('characteristicvaluechanged'));
  };

  window.__bleDisconnected = () => {
    if (!device) return;
    device.gatt.connected = false;
    device.dispatchEvent(new Event('gattserverdisconnected'));
  };

  Object.defineProperty(navigator, 'bluetooth', {
    configurable: true,
    value: {
      requestDevice(options) {
        return call('requestDevice', JSON.stringify(options || {}))
          .then(() => device || (device = new BleDevice()));
      },
    },
  });
})();
