/*
 * Runs a SLIP over IP over TCPLite stack end to end. A sender stack builds frames, and unslip
 * removes the SLIP framing so that IPv4 and TCP header fields can be read at fixed offsets. A
 * mirrored receiver stack hands each delivered segment to a listener that adds it to a list the
 * test methods share. The tests cover checksums, sequence and acknowledgement numbers, frames that
 * arrive split or after noise, TCP header lengths, byte escaping, and finding and printing layers
 * by name.
 */
package com.eltavan.net.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StackTest {

    /**
     * Seen on the wire as flags byte 0x18; SYN alone gives 0x02.
     */
    private static final int PUSH_ACK = TCPLite.TCP_FLAGS_PUSH | TCPLite.TCP_FLAGS_ACK;

    /**
     * JUnit creates a new instance for each test by default, so every test starts with an empty
     * list.
     */
    private final List<TCPLite> received = new ArrayList<>();

    private Slip sender(int flags){
        return new Slip(new IP("127.0.0.1", "127.0.0.2", new TCPLite(null, flags, 1025, 80)));
    }

    private Slip receiver(){
        // Addresses and ports are the mirror of sender's, so this stack takes the sender's
        // segments as its own.
        return new Slip(new IP("127.0.0.2", "127.0.0.1", new TCPLite(p -> received.add((TCPLite) p), PUSH_ACK, 80, 1025)));
    }

    //Undoes the SLIP framing and escapes of one frame.
    private static byte[] unslip(byte[] frame){
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // Skips the first and last bytes, so it expects a single frame with exactly one END at
        // each end.
        for (int i = 1; i < frame.length - 1; i++){
            if (frame[i] == Slip.SLIP_ESC){
                // ESC followed by ESC_END stands for END; ESC followed by anything else is read as
                // ESC.
                packet.write(frame[++i] == Slip.ESC_END ? Slip.SLIP_END : Slip.SLIP_ESC);
            } else {
                packet.write(frame[i]);
            }
        }
        return packet.toByteArray();
    }

    private static void assertValidTcpSegment(byte[] packet){
        CheckSum checksum = new CheckSum();
        // Builds the TCP pseudo-header: source and destination addresses from IP offsets 12 to 20,
        // a zero byte, protocol 6, and the TCP length, which is the total length minus the IP
        // header. The segment follows.
        checksum.putBytes(Arrays.copyOfRange(packet, 12, 20));
        checksum.putByte(0);
        checksum.putByte(ProtocolStackElement.PROTOCOL_TCP);
        checksum.putInt16(packet.length - IP.IPHDR_LEN);
        checksum.putBytes(Arrays.copyOfRange(packet, IP.IPHDR_LEN, packet.length));
        assertTrue(checksum.isAValidChecksum());
    }

    @Test
    void sendFramesTcpInIpInSlip(){
        byte[] payload = "hello".getBytes();
        Slip sender = sender(PUSH_ACK);
        byte[] frame = sender.transmitPacket(payload);

        assertEquals(Slip.SLIP_END, frame[0]);
        assertEquals(Slip.SLIP_END, frame[frame.length - 1]);
        byte[] packet = unslip(frame);
        // 45 = 20 bytes of IP header + 20 bytes of TCP header + 5 bytes of payload.
        assertEquals(45, packet.length);
        // The IP header checksum covers only the first IPHDR_LEN bytes.
        assertTrue(CheckSum.isAValidCheckSum(packet, IP.IPHDR_LEN));
        assertEquals(45, ProtocolStackElement.readInt16(packet, 2));
        assertEquals(6, packet[9]);
        assertArrayEquals(new byte[] {127, 0, 0, 1, 127, 0, 0, 2}, Arrays.copyOfRange(packet, 12, 20));
        assertEquals(1025, ProtocolStackElement.readInt16(packet, 20));
        assertEquals(80, ProtocolStackElement.readInt16(packet, 22));
        assertValidTcpSegment(packet);
        // Offset 33 is byte 13 of the TCP header, the flags byte.
        assertEquals(0x18, packet[33]);
        assertArrayEquals(payload, Arrays.copyOfRange(packet, 40, 45));

        byte[] syn = unslip(sender(TCPLite.TCP_FLAGS_SYN).transmitPacket(new byte[0]));
        assertEquals(0x02, syn[33]);
        assertValidTcpSegment(syn);

        //each segment's sequence follows the bytes sent before it on its own connection
        byte[] next = unslip(sender.transmitPacket("x".getBytes()));
        // Offset 24 holds the TCP sequence number: the second segment starts 5 bytes after the
        // first. A separate sender starts at the same initial number.
        assertEquals(ProtocolStackElement.readInt32(packet, 24) + 5, ProtocolStackElement.readInt32(next, 24));
        assertEquals(ProtocolStackElement.readInt32(packet, 24), ProtocolStackElement.readInt32(syn, 24));
    }

    @Test
    void receivedFrameReachesListenerWholeOrSplit(){
        byte[] payload = "GET / HTTP/1.1".getBytes();
        byte[] frame = sender(PUSH_ACK).transmitPacket(payload);
        Slip receiver = receiver();

        receiver.receivedPacket(frame, frame.length);
        assertEquals(1, received.size());
        assertArrayEquals(payload, received.get(0).getData());

        // Ten bytes hold no closing END, so nothing is delivered until the rest of the frame
        // arrives.
        receiver.receivedPacket(frame, 10);
        assertEquals(1, received.size());
        byte[] rest = Arrays.copyOfRange(frame, 10, frame.length);
        receiver.receivedPacket(rest, rest.length);
        assertEquals(2, received.size());
        assertArrayEquals(payload, received.get(1).getData());

        //the reply acknowledges the bytes received
        byte[] reply = unslip(receiver.transmitPacket(new byte[0]));
        // Offset 28 holds the acknowledgement number: the sender's sequence plus the 14 payload
        // bytes received.
        assertEquals(ProtocolStackElement.readInt32(unslip(frame), 24) + payload.length, ProtocolStackElement.readInt32(reply, 28));
    }

    @Test
    void receivedHeadersAreStrippedByTheirLengthAndShortFramesDropped(){
        byte[] payload = "abc".getBytes();
        byte[] frame = sender(PUSH_ACK).transmitPacket(payload);
        byte[] packet = unslip(frame);
        Slip receiver = receiver();
        // Feeding the IP layer directly skips SLIP decoding.
        ProtocolStackElement ip = receiver.getChild();

        // Bytes past the given length are ignored.
        ip.receivedPacket(Arrays.copyOf(packet, packet.length + 4), packet.length);
        assertArrayEquals(payload, received.get(0).getData());

        byte[] withOptions = new byte[packet.length + 4];
        System.arraycopy(packet, 0, withOptions, 0, 40);
        System.arraycopy(packet, 40, withOptions, 44, payload.length);
        // Offset 32 is the TCP data offset: 0x60 means 6 words, a 24-byte header, so the payload
        // moved to offset 44 must still be found after the 4 option bytes.
        withOptions[32] = 0x60;
        ip.receivedPacket(withOptions, withOptions.length);
        assertArrayEquals(payload, received.get(1).getData());

        // 30 bytes cannot hold both headers, so nothing is delivered. The 3-byte frame of noise
        // below is dropped as well, and the real frame after it in the same chunk yields the only
        // new segment.
        ip.receivedPacket(packet, 30);
        byte[] noise = {Slip.SLIP_END, 1, 2, 3, Slip.SLIP_END};
        byte[] chunk = ProtocolStackElement.catBytes(noise, frame);
        receiver.receivedPacket(chunk, chunk.length);
        assertEquals(3, received.size());
        assertArrayEquals(payload, received.get(2).getData());
    }

    @Test
    void endAndEscapeBytesAreEscapedOnTheWire(){
        // The payload holds all four special byte values, so each escape path is used on the way
        // out and undone on the way in.
        byte[] payload = {'a', Slip.SLIP_END, Slip.SLIP_ESC, Slip.ESC_END, Slip.ESC_ESC, 'b'};
        byte[] frame = sender(PUSH_ACK).transmitPacket(payload);
        for (int i = 1; i < frame.length - 1; i++){
            assertNotEquals(Slip.SLIP_END, frame[i]);
        }

        receiver().receivedPacket(frame, frame.length);
        assertArrayEquals(payload, received.get(0).getData());
    }

    @Test
    void layersAreFoundAndPrintedByName(){
        Slip receiver = receiver();
        byte[] frame = sender(PUSH_ACK).transmitPacket("x".getBytes());
        receiver.receivedPacket(frame, frame.length);
        TCPLite tcp = received.get(0);

        // getProtocol searches the layers of the stack by name and returns the instance, or null
        // when no layer has that name.
        assertSame(receiver.getChild(), tcp.getProtocol("IP"));
        assertArrayEquals(new byte[] {127, 0, 0, 1}, ((IP) tcp.getProtocol("IP")).getIPDestinationAddress());
        assertSame(receiver, tcp.getProtocol("SLIP"));
        assertNull(tcp.getProtocol("UDP"));

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // Output is captured through System.out and restored in finally, even if printing
            // throws.
            receiver.printStackTree();
        } finally {
            System.setOut(out);
        }
        // One name per line from the outer layer inward; \R matches any line separator.
        assertEquals("SLIP|IP|TCP|", printed.toString().replaceAll("\\R", "|"));
    }

    @Test
    void listenersAreFoundAcrossTheStackOnce(){
        ProtocolStackListener listener = p -> { };
        TCPLite tcp = new TCPLite(null, PUSH_ACK, 1025, 80);
        Slip slip = new Slip(new IP("127.0.0.1", "127.0.0.2", tcp));
        List<ProtocolStackElement> notified = new ArrayList<>();
        slip.addListener(notified::add);

        tcp.notifyListener();
        // The TCP layer's notification reaches the listener added to the SLIP layer once, with the
        // SLIP layer as the argument.
        assertEquals(Arrays.asList(slip), notified);
        assertSame(listener, new TCPLite(listener, PUSH_ACK, 80, 1025).getListener());
    }
}
