import com.eltavan.apt.WebRequest;
import com.eltavan.net.protocol.IP;
import com.eltavan.net.protocol.ProtocolStackListener;
import com.eltavan.net.protocol.Slip;
import com.eltavan.net.protocol.TCPLite;

/**
 * Sends an HTTP request line down a SLIP/IP/TCP stack, prints the SLIP frame, and feeds that frame
 * into a second stack whose listener reads it back as a web request.  The frame passes in memory.
 * Run after the build: java -cp target/classes examples/SlipRequest.java "GET /search?userquery=dud&page=2 HTTP/1.1"
 */
public class SlipRequest {

    public static void main(String[] args){
        int flags = TCPLite.TCP_FLAGS_PUSH | TCPLite.TCP_FLAGS_ACK;
        Slip sender = new Slip(new IP("127.0.0.1", "127.0.0.2", new TCPLite(null, flags, 1025, 80)));
        byte[] frame = sender.transmitPacket(args[0].getBytes());

        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < frame.length; i++){
            hex.append(String.format("%02X ", frame[i]));
        }
        System.out.println("SLIP frame: " + hex);

        ProtocolStackListener listener = received -> {
            String line = new String(((TCPLite) received).getData());
            WebRequest request = new WebRequest(line, "127.0.0.1", 1025);
            System.out.println("url: " + request.getUrl());
            Object[] params = request.getParams();
            for (int i = 0; i < params.length; i++){
                System.out.println("parameter: " + params[i]);
            }
        };
        Slip receiver = new Slip(new IP("127.0.0.2", "127.0.0.1", new TCPLite(listener, flags, 80, 1025)));
        receiver.receivedPacket(frame, frame.length);
    }
}
