/*
 * Tests the UDP receiver end to end over the loopback address. The receiver is started on a free
 * port, and five datagrams are sent: a message of another type, a heart_rate reading a minute old,
 * one with value 230, a non-JSON string and a fresh reading of 96. The test expects only 96 to
 * reach the callback, and the connection state to read CONNECTED afterwards. The @After method
 * stops the receiver so that its port and thread do not carry over into other tests.
 */
package com.albera.singdancerap.heartrate;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: heart rate sent to the TV over UDP (JSON on the receiver's port) reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class UdpHeartRateReceiverTest {
    private UdpHeartRateReceiver receiver;

    @After
    public void stop() {
        if (receiver != null) receiver.stop();
    }

    @Test
    public void takesFreshReadingsInRangeAndDropsTheRest() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the probe socket is closed so that the
        // receiver can bind that port itself.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        receiver = new UdpHeartRateReceiver(port);
        List<Integer> received = new CopyOnWriteArrayList<>();
        receiver.setOnHeartRateReceived(bpm -> {
            received.add(bpm);
            // The listener is a Kotlin function type, so the Java lambda has to return Unit.
            return kotlin.Unit.INSTANCE;
        });
        receiver.start();

        long now = System.currentTimeMillis();
        send(port, "{\"type\":\"step\",\"value\":90,\"timestamp\":" + now + "}");
        // Same type and an in-range value, but the timestamp is 60 s old, so it must be dropped as
        // stale.
        send(port, "{\"type\":\"heart_rate\",\"value\":90,\"timestamp\":" + (now - 60_000) + "}");
        // Fresh, but 230 is expected to lie outside the accepted range.
        send(port, "{\"type\":\"heart_rate\",\"value\":230,\"timestamp\":" + now + "}");
        send(port, "not json");
        // The timestamp is read again at send time, so this reading is as fresh as possible.
        send(port, "{\"type\":\"heart_rate\",\"value\":96,\"timestamp\":" + System.currentTimeMillis() + "}");

        // Polls for up to 100 × 50 ms = 5 s until the first reading arrives, then waits 200 ms
        // more so that any wrongly accepted packet is also counted before the assertion.
        for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(200);
        assertEquals(List.of(96), received);
        assertEquals(UdpHeartRateReceiver.ConnectionState.CONNECTED, receiver.getConnectionState().getValue());
    }

    private static void send(int port, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }
}
