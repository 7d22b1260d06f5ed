/*
 * Holds the BLE service, characteristic and descriptor UUIDs, plus the frame codes the UI needs,
 * and decodes incoming frames. frameCode reads the unsigned first byte. parseMessage uses it to
 * pick the layout and turn a message frame into an IncomingMsg. The contact helpers take the name
 * and a 6-byte hex prefix from fixed offsets. All parsers return null instead of throwing when a
 * frame is null, too short or of an unknown code.
 */
package id.ixvavik.meshclient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Subset kode protokol Nusamesh yang dibutuhkan UI.
 */
final class MeshProtocol {
    private MeshProtocol() {}

    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor written by MeshBle.enableNotifications to turn notifications on.
     */
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // sync
    static final byte CMD_SYNC_NEXT_MESSAGE = 0x0A;
    /**
     * Response codes are ints so they compare directly with frameCode's 0..255 result; 0x83, for
     * instance, would never equal a signed byte.
     */
    static final int RESP_NO_MORE_MESSAGES = 0x0A;
    static final int RESP_CONTACT_MSG_RECV = 0x07;
    static final int RESP_CONTACT_MSG_RECV_V3 = 0x10;
    static final int RESP_CHANNEL_MSG_RECV = 0x08;
    static final int RESP_CHANNEL_MSG_RECV_V3 = 0x11;
    static final int PUSH_MSG_WAITING = 0x83;
    static final int RESP_CONTACT = 0x03;

    /** Hasil parsing satu pesan masuk. */
    static final class IncomingMsg {
        /**
         * channelIdx is set only for channel messages and senderPrefix only for contact messages;
         * the unused one keeps its default.
         */
        boolean isChannel;
        int channelIdx;
        byte[] senderPrefix;
        String text = "";
    }

    /** Mem-parsing satu respons/push RESP_CONTACT_MSG_RECV{,V3} / CHANNEL_MSG_RECV{,V3}. */
    static IncomingMsg parseMessage(byte[] p) {
        int code = frameCode(p);
        boolean v3;
        boolean isChannel;
        if (code == RESP_CONTACT_MSG_RECV_V3) { v3 = true; isChannel = false; }
        else if (code == RESP_CHANNEL_MSG_RECV_V3) { v3 = true; isChannel = true; }
        else if (code == RESP_CONTACT_MSG_RECV) { v3 = false; isChannel = false; }
        else if (code == RESP_CHANNEL_MSG_RECV) { v3 = false; isChannel = true; }
        else return null;

        // V3 layouts have 3 more bytes after the code byte before the fields start.
        int i = v3 ? 1 + 3 : 1;
        try {
            IncomingMsg m = new IncomingMsg();
            m.isChannel = isChannel;
            if (isChannel) {
                m.channelIdx = p[i++] & 0xFF;
            } else {
                m.senderPrefix = new byte[6];
                System.arraycopy(p, i, m.senderPrefix, 0, 6);
                i += 6;
            }
            // Worked example: contact V3 starts at 4, the prefix uses 4..9, and text starts at 16.
            // Channel non-V3 reads the index at 1 and starts text at 8.
            i += 4 + 1 + 1; // ts, txt_type, path_len
            // When the frame ends exactly at i, the text is empty; when it ends earlier, text
            // keeps its "" default.
            if (i <= p.length) {
                m.text = new String(p, i, p.length - i, StandardCharsets.UTF_8).trim();
            }
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    /** RESP_CONTACT: nama kontak mulai di offset 100, paling banyak 32 byte, diakhiri 0. */
    static String parseContactName(byte[] p) {
        if (p == null || p.length < 100) return null;
        int end = 100;
        while (end < p.length && end < 100 + 32 && p[end] != 0) end++;
        // A zero at offset 100, or a frame exactly 100 bytes long, gives null instead of an empty
        // name.
        if (end == 100) return null;
        return new String(p, 100, end - 100, StandardCharsets.UTF_8);
    }

    /** 6 byte mulai offset 1 dari RESP_CONTACT sebagai hex, atau null. */
    static String parseContactPrefixHex(byte[] p) {
        if (p == null || p.length < 7) return null;
        // Gives the 12 lowercase hex characters of bytes 1..6.
        return toHex(p, 1, 6);
    }

    static int frameCode(byte[] p) {
        // Returns -1 for null or empty frames, otherwise the first byte as 0..255.
        return (p == null || p.length == 0) ? -1 : (p[0] & 0xFF);
    }

    static String toHex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        // Lowercase digits. It stops at the end of the array, so a short array gives fewer than
        // len*2 characters.
        for (int k = off; k < off + len && k < b.length; k++) {
            sb.append(Character.forDigit((b[k] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b[k] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Returns a new array holding a followed by c.
     */
    static byte[] concat(byte[] a, byte[] c) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(a, 0, a.length);
        baos.write(c, 0, c.length);
        return baos.toByteArray();
    }
}
