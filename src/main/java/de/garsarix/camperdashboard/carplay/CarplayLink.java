/*
 * Finds the adapter among the attached USB devices, claims an interface with a bulk IN/OUT pair,
 * and exchanges framed little-endian messages with it. start launches two daemon threads. The
 * heartbeat thread sends Open with the screen size, then a heartbeat every 2 seconds; the read
 * thread reads a header, then the body, and feeds video payloads to a MediaCodec decoder. The
 * decoder is created on the first video frame after a surface is set, and released whenever the
 * surface changes or decoding fails. start, stop, send, setSurface and video synchronize on the
 * instance, so writes, decoder use and teardown do not interleave. When the read loop ends for any
 * reason, it calls stop.
 */
package de.garsarix.camperdashboard.carplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * USB-Verbindung zum CarPlay-Adapter (Vendor 0x1314, Produkte 0x1520/0x1521).
 *
 * Jede Nachricht: 16-Byte-Kopf (Magic, Laenge, Typ, Typ XOR 0xFFFFFFFF, little-endian), dann die
 * Nutzdaten. Gesendet werden Open, Heartbeat und Touches; empfangene H.264-Videodaten gehen an
 * einen Decoder, der auf das Surface aus {@link #setSurface} zeichnet.
 */
public class CarplayLink {

    private static final String TAG = "CarplayLink";
    private static final int VENDOR = 0x1314;
    private static final int MAGIC = 0x55AA55AA;
    /**
     * Type codes carried in the header; on the receive side only TYPE_VIDEO is acted on.
     */
    private static final int TYPE_OPEN = 1, TYPE_TOUCH = 5, TYPE_VIDEO = 6, TYPE_HEARTBEAT = 0xAA;
    /**
     * Bytes at the start of each video payload that are skipped before the H.264 data goes to the
     * decoder.
     */
    private static final int VIDEO_HEADER = 20;
    private static final String ACTION_USB_PERMISSION = "de.garsarix.camperdashboard.USB_PERMISSION";

    private final Context ctx;
    private final UsbManager usb;
    /**
     * Volatile because both worker threads poll it without holding the lock.
     */
    private volatile boolean running;
    private UsbDeviceConnection conn;
    private UsbInterface intf;
    private UsbEndpoint in, out;
    private Thread reader, heart;
    private Surface surface;
    private MediaCodec decoder;
    private int width, height;

    public CarplayLink(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.usb = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);
    }

    /** Sucht den Adapter, oeffnet ihn und startet Lese- und Heartbeat-Thread. */
    public synchronized void start() {
        // Does nothing while connected, or when there is no USB service.
        if (running || usb == null) return;
        UsbDevice dev = null;
        for (UsbDevice d : usb.getDeviceList().values()) {
            // When several matching devices are attached, the last one in the list is used.
            if (d.getVendorId() == VENDOR && (d.getProductId() == 0x1520 || d.getProductId() == 0x1521)) dev = d;
        }
        if (dev == null) return;
        if (!usb.hasPermission(dev)) {
            // Nach dem Dialog ruft MainActivity.onResume start() erneut auf.
            usb.requestPermission(dev, PendingIntent.getBroadcast(ctx, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        // If opening fails, running stays false, so a later start tries again.
        if (!open(dev)) return;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Screen pixels at connect time, sent in Open and used to configure the decoder.
        width = dm.widthPixels;
        height = dm.heightPixels;
        running = true;
        reader = new Thread(this::readLoop, "CarplayLink-read");
        heart = new Thread(this::heartbeat, "CarplayLink-heartbeat");
        // Daemon threads do not keep the process alive on their own.
        reader.setDaemon(true);
        heart.setDaemon(true);
        reader.start();
        heart.start();
        Log.i(TAG, "Adapter verbunden: " + dev.getDeviceName());
    }

    private boolean open(UsbDevice dev) {
        // Takes the first interface that has both a bulk IN and a bulk OUT endpoint; if an
        // interface has several in one direction, the last one listed wins.
        for (int i = 0; i < dev.getInterfaceCount() && intf == null; i++) {
            UsbInterface f = dev.getInterface(i);
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < f.getEndpointCount(); e++) {
                UsbEndpoint ep = f.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = ep; else bulkOut = ep;
            }
            if (bulkIn != null && bulkOut != null) { intf = f; in = bulkIn; out = bulkOut; }
        }
        if (intf == null) return false;
        conn = usb.openDevice(dev);
        // claimInterface with force set detaches a kernel driver if needed; on failure the
        // connection is closed and intf reset, so the next start searches again.
        if (conn != null && conn.claimInterface(intf, true)) return true;
        if (conn != null) conn.close();
        conn = null;
        intf = null;
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        // Guarded by running, so the second call, from the read thread's finally block, does
        // nothing.
        if (!running) return;
        running = false;
        reader.interrupt();
        heart.interrupt();
        // Clears the surface and the decoder, so after a reconnect no video is drawn until
        // setSurface is called again.
        setSurface(null);
        conn.releaseInterface(intf);
        conn.close();
        conn = null;
        intf = null;
    }

    /** Surface fuer das Video; ein neues Surface braucht einen neuen Decoder. */
    public synchronized void setSurface(Surface s) {
        // Because the decoder is released here, the next video frame builds a new one bound to the
        // new surface; null stops rendering.
        surface = s;
        releaseDecoder();
    }

    private void releaseDecoder() {
        if (decoder != null) {
            try { decoder.stop(); } catch (Exception ignored) { }
            decoder.release();
            decoder = null;
        }
    }

    /** x und y in 0..1; action 14 down, 15 move, 16 up. */
    public void sendTouch(float x, float y, int action) {
        // The payload is action, x·10000, y·10000, 0; e.g. x = 0.25 sends 2500.
        if (running) send(TYPE_TOUCH, action, (int) (x * 10000), (int) (y * 10000), 0);
    }

    private synchronized void send(int type, int... payload) {
        if (conn == null) return;
        // A touch carries four ints, so the frame is 16 header bytes plus 16 payload bytes; the
        // length field holds 16, and the fourth header word is the bitwise inverse of the type.
        ByteBuffer b = ByteBuffer.allocate(16 + payload.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(MAGIC).putInt(payload.length * 4).putInt(type).putInt(~type);
        for (int v : payload) b.putInt(v);
        // The whole frame goes out in one bulk transfer with a 1 s timeout.
        conn.bulkTransfer(out, b.array(), b.capacity(), 1000);
    }

    private void heartbeat() {
        // Open: Breite, Hoehe, fps, Format 5, max. Paketgroesse, Box-Version 2, Phone-Work-Mode 2
        send(TYPE_OPEN, width, height, 30, 5, 49152, 2, 2);
        while (running) {
            send(TYPE_HEARTBEAT);
            // An interrupt from stop ends the loop at once instead of after the sleep.
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    private void readLoop() {
        UsbRequest req = new UsbRequest();
        try {
            // The request is bound to the IN endpoint; if initialize fails, the method returns and
            // finally still calls stop.
            if (!req.initialize(conn, in)) return;
            ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            // The header fields are read with absolute gets, so the buffer position after the read
            // does not matter.
            while (running && read(req, head)) {
                int len = head.getInt(4), type = head.getInt(8);
                // A frame with the wrong magic or a negative length is skipped, and the next read
                // is taken as a new header.
                if (head.getInt(0) != MAGIC || len < 0) continue;
                ByteBuffer body = ByteBuffer.allocate(len);
                // The body is read in one request into a buffer of exactly len bytes; a failed
                // read ends the loop.
                if (len > 0 && !read(req, body)) break;
                // Only video frames longer than the video header reach the decoder; other types
                // are read and discarded.
                if (type == TYPE_VIDEO && len > VIDEO_HEADER) video(body.array(), len);
            }
        } catch (Exception e) {
            if (running) Log.w(TAG, "Lesefehler", e);
        } finally {
            req.close();
            // Any exit from the loop, whether from a read failure, an exception or a cleared
            // running flag, tears the link down.
            stop();
        }
    }

    private boolean read(UsbRequest req, ByteBuffer buf) {
        buf.clear();
        // Queues one request and waits; if requestWait returns a different request, the read
        // counts as failed.
        return req.queue(buf) && conn.requestWait() == req;
    }

    private synchronized void video(byte[] data, int len) {
        // Frames that arrive while no surface is set are dropped.
        if (surface == null) return;
        try {
            if (decoder == null) {
                decoder = MediaCodec.createDecoderByType("video/avc");
                // Configured with the screen size captured in start.
                decoder.configure(MediaFormat.createVideoFormat("video/avc", width, height), surface, null, 0);
                decoder.start();
            }
            // Waits up to 10 ms for a free input buffer; if none is free, this frame is dropped.
            int i = decoder.dequeueInputBuffer(10_000);
            if (i >= 0) {
                ByteBuffer b = decoder.getInputBuffer(i);
                b.clear();
                // Copies the payload after the 20-byte video header; the presentation time is the
                // arrival time in microseconds.
                b.put(data, VIDEO_HEADER, len - VIDEO_HEADER);
                decoder.queueInputBuffer(i, 0, len - VIDEO_HEADER, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Drains all ready output and renders each buffer to the surface; negative codes other
            // than INFO_TRY_AGAIN_LATER, such as format changes, are passed over.
            for (int o; (o = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (o >= 0) decoder.releaseOutputBuffer(o, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "Decoder", e);
            // After a codec error the decoder is released, and the next frame creates a new one.
            releaseDecoder();
        }
    }
}
