/*
 * Stand-in for a CarPlay USB adapter (a device, for tests and the local start): a Robolectric USB
 * device 0x1314:0x1520 with a bulk IN and a bulk OUT endpoint. It reads the messages that the app
 * writes to the connection it opens, records them and prints Open, heartbeats and touches. It sends
 * no video. Runs only under Robolectric with the shadow {@link Connection} in @Config(shadows).
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

public final class CarplayAdapterStandIn {

    /** Hands the plugged-in adapter each connection whose interface the app claims. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean ok = super.claimInterface(intf, force);
            CarplayAdapterStandIn a = plugged;
            if (ok && a != null) a.listen(getOutgoingDataStream());
            return ok;
        }
    }

    private static volatile CarplayAdapterStandIn plugged;

    /** Each message as {type, payload ints ...}. */
    private final List<int[]> received = Collections.synchronizedList(new ArrayList<>());

    private CarplayAdapterStandIn() {}

    /** Builds the adapter and plugs it in, with the USB permission granted. */
    public static CarplayAdapterStandIn plugIn(Context ctx) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "CarPlay", 0xFF, 0xF0, 0);
        intf.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration cfg = new UsbConfiguration(1, "default", 0x80, 250);
        cfg.setInterfaces(new Parcelable[]{intf});
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override public String getSerial(String packageName) { return "0001"; }
        };
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1314, 0x1520, 0, 0, 0,
                "Stand-in", "CarPlay adapter", "1.0", new UsbConfiguration[]{cfg}, "0001",
                false, false, false, false, false).build(serial);
        plugged = new CarplayAdapterStandIn();
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        return plugged;
    }

    /** Messages of one type received so far, each as its payload ints. */
    public List<int[]> messages(int type) {
        List<int[]> out = new ArrayList<>();
        synchronized (received) {
            for (int[] m : received) if (m[0] == type) out.add(java.util.Arrays.copyOfRange(m, 1, m.length));
        }
        return out;
    }

    private void listen(InputStream stream) {
        Thread t = new Thread(() -> {
            DataInputStream in = new DataInputStream(stream);
            try {
                while (true) {
                    byte[] head = new byte[16];
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int magic = h.getInt(), len = h.getInt(), type = h.getInt(), check = h.getInt();
                    byte[] body = new byte[len];
                    in.readFully(body);
                    if (magic != 0x55AA55AA || check != ~type) {
                        System.out.println("[CarPlay-Adapter] invalid header, type " + type);
                        continue;
                    }
                    int[] m = new int[1 + len / 4];
                    m[0] = type;
                    ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 1; i < m.length; i++) m[i] = b.getInt();
                    received.add(m);
                    System.out.println("[CarPlay-Adapter] " + describe(m));
                }
            } catch (Exception closed) {
                System.out.println("[CarPlay-Adapter] connection closed");
            }
        }, "carplay-adapter");
        t.setDaemon(true);
        t.start();
    }

    private static String describe(int[] m) {
        switch (m[0]) {
            case 1: return "Open " + m[1] + "x" + m[2] + " @" + m[3] + " fps, format " + m[4]
                    + ", packet max " + m[5] + ", box version " + m[6] + ", work mode " + m[7];
            case 0xAA: return "Heartbeat";
            case 5: return "Touch action " + m[1] + " at " + m[2] + "," + m[3];
            default: return "Message type " + m[0] + ", " + (m.length - 1) * 4 + " bytes";
        }
    }
}
