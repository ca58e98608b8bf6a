/*
 * Runs VX600 socket instructions against a loopback ServerSocket: each call is a type 32 message
 * whose reply repeats the instruction and carries DER values, the first being the result.
 */
package com.solralio.vmf.api;

import static com.solralio.standin.Vx600StandIn.der;
import static com.solralio.standin.Vx600StandIn.fromDer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solralio.standin.Vx600StandIn;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/** Socket calls of the VX600, served on this machine through NSocket's native library. */
public class SocketRequestTest extends Vx600TestBase {
    private static final int SOL_SOCKET = 1;
    private static final int SO_KEEPALIVE = 9;

    private List<Object> call(int instruction, byte[] data) {
        Vx600StandIn.Msg answer = vx600.request(new Vx600StandIn.Msg(1, APP_ID, 140, 32, instruction, data), 5000);
        assertNotNull("answer to instruction " + instruction, answer);
        assertEquals(instruction, answer.instruction);
        return fromDer(answer.data);
    }

    private int result(int instruction, byte[] data) {
        return (Integer) call(instruction, data).get(0);
    }

    /** sa_data of an IPv4 socket address: the port in network byte order, then the address. */
    private static byte[] loopback(int port) {
        return ByteBuffer.allocate(14).putShort((short) port).put(new byte[] {127, 0, 0, 1}).array();
    }

    @Test
    public void aSocketConnectsSendsReceivesAndCloses() throws Exception {
        connect();
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Instruction 1 answers the descriptor used by every later call.
            int fd = result(1, der(2, 1, 0));
            assertTrue(fd >= 0);
            assertEquals(0, result(2, der(fd, 16, 2, loopback(server.getLocalPort()))));
            try (Socket peer = server.accept()) {
                // Instruction 5 answers the count sent; the peer must then read exactly those five
                // bytes.
                assertEquals(5, result(5, der(fd, "hello".getBytes())));
                InputStream in = peer.getInputStream();
                assertArrayEquals("hello".getBytes(), in.readNBytes(5));

                peer.getOutputStream().write("world".getBytes());
                // Instruction 6 answers the count and the bytes received from the peer as two DER
                // values.
                List<Object> received = call(6, der(fd, 16, 0));
                assertEquals(5, received.get(0));
                assertArrayEquals("world".getBytes(), (byte[]) received.get(1));

                // The option value is packed in native byte order, the order in which the platform
                // reads an int socket option.
                byte[] on = ByteBuffer.allocate(4).order(java.nio.ByteOrder.nativeOrder()).putInt(1).array();
                assertTrue(result(11, der(fd, SOL_SOCKET, SO_KEEPALIVE, on, 4)) >= 0);
                assertTrue(result(4, der(fd)) >= 0);
                assertEquals(0, result(9, der(fd)));
            }
            // Once instruction 9 has run, instruction 4 on the same descriptor gives -2.
            assertEquals(-2, result(4, der(fd)));
        }
    }

    @Test
    public void failuresAndCallsThatAreNotServed() throws Exception {
        connect();
        int closedPort;
        // Closing the server frees its port, so nothing listens there and connecting gives -2.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        int fd = result(1, der(2, 1, 0));
        assertEquals(-2, result(2, der(fd, 16, 2, loopback(closedPort))));
        assertEquals(0, result(10, der(fd)));
        assertEquals(0, result(9, der(fd)));

        // Instruction 8 gets no reply at all, so request returns null after its 1000 ms wait.
        assertNull(vx600.request(new Vx600StandIn.Msg(1, APP_ID, 140, 32, 8, der(fd)), 1000));
    }
}
