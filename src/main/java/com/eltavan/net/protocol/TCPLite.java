/*
 * Frames payloads in a fixed 20-byte TCP header and strips incoming headers, handing the payload
 * to a listener. It is built with no child, so it sits at the top of the stack, and it needs an IP
 * parent because the checksum reads the addresses from it. Sending advances mySequence by the
 * payload length. Receiving sets myAcknowledgement and data from the latest segment, so the
 * acknowledgement sent always reflects what arrived most recently.
 */
package com.eltavan.net.protocol;

public class TCPLite extends ProtocolStackElement {
    public static final int TCPHDR_LEN = 20;
    
    public static final int  TCP_FLAGS_FIN = 0x0001;
    public static final int  TCP_FLAGS_SYN = 0x0002;
    public static final int  TCP_FLAGS_RESET = 0x0004;
    public static final int  TCP_FLAGS_PUSH = 0x0008;
    public static final int  TCP_FLAGS_ACK = 0x0010;
    public static final int  TCP_FLAGS_URGENT = 0x0020;
    
    
    private static final int SOURCEPORT = 0;
    private static final int SRCPORT_MSB = 0;
    private static final int SRCPORT_LSB = 1;
    private static final int DESTPORT = 2;
    private static final int DSTPORT_MSB = 2;
    private static final int DSTPORT_LSB = 3;
    private static final int SEQUENCE = 4;
    private static final int SEQUENCE_HIGH = 4;
    private static final int SEQUENCE_LOW = 6;
    private static final int SEQUENCE_MSB = 4;
    private static final int SEQUENCE_2 = 5;
    private static final int SEQUENCE_1 = 6;
    private static final int SEQUENCE_LSB = 7;
    private static final int ACKNOWLEDGEMENT = 8;
    private static final int ACKNOWLEDGEMENT_HIGH = 8;
    private static final int ACKNOWLEDGEMENT_LOW = 10;
    private static final int ACKNOWLEDGEMENT_MSB = 8;
    private static final int ACKNOWLEDGEMENT_2 = 9;
    private static final int ACKNOWLEDGEMENT_1 = 10;
    private static final int ACKNOWLEDGEMENT_LSB = 11;
    private static final int HEADER_LENGTH = 12;
    private static final int FLAGS = 13;
    private static final int WINDOW = 14;
    private static final int CHECKSUM = 16;
    private static final int URGENTPOINTER = 18;
    private static final int OPTIONS = 20;  	
    
    int mySourcePort;
    int myDestPort;
    int mySequence = 1;
    long myAcknowledgement;
    int myFlags;    
    
    byte[] data;
    
    public TCPLite(ProtocolStackListener listener, int tcpRequestType, int sourcePort, int destPort) {
        super(null);
        
        addListener(listener);
        
        mySourcePort = sourcePort;
        myDestPort = destPort;
        
        myFlags = tcpRequestType;                
    }    
            
    public void receivedPacket(byte[] packet, int size) {        
        // Short input keeps 20, so the next check drops it. Otherwise the length is the
        // data-offset nibble times four, e.g. 0x50 gives 20 and 0x80 gives 32.
        int headerLength = size < TCPHDR_LEN ? TCPHDR_LEN : ((packet[HEADER_LENGTH] >> 4) & 0x0F) * 4;
        if (size < headerLength){
            return;
        }
        byte[] unwrappedPacket = new byte[size - headerLength];
        System.arraycopy(packet, headerLength, unwrappedPacket, 0, unwrappedPacket.length);
        
        data = unwrappedPacket;
        // Acknowledges the peer's sequence plus the payload length, e.g. sequence 1000 with 12
        // bytes gives 1012.
        myAcknowledgement = readInt32(packet, SEQUENCE) + unwrappedPacket.length;
        
        // The listener set in the constructor gets protocolArrived, where getData returns the
        // payload just stored.
        notifyListener();              
    }   
    
    public byte[] getData(){
        return data;
    }                
    
    public byte[] transmitPacket(byte[] packet){
        return catBytes(getTCPHeader(packet), packet);
    }        
    
    private byte[] getTCPHeader(byte[] packet){
        byte[] tcpPacket = new byte[TCPHDR_LEN];
        writeInt16(tcpPacket, SOURCEPORT, mySourcePort);
        writeInt16(tcpPacket, DESTPORT, myDestPort);  
        
        // The current value is written before it advances, so the first segment carries 1 and,
        // after a 10-byte payload, the next carries 11.
        writeInt32(tcpPacket, SEQUENCE, mySequence); 
        mySequence += packet.length;
        writeInt32(tcpPacket, ACKNOWLEDGEMENT, myAcknowledgement);
        // 0x50 is a data offset of five 32-bit words, matching what receivedPacket reads.
        tcpPacket[HEADER_LENGTH] = 0x50;
        tcpPacket[FLAGS] = (byte)myFlags;
        writeInt16(tcpPacket, WINDOW, 3000);
        
        // The sum covers the pseudo-header, then this header with its checksum field still zero,
        // then the payload. An odd-length payload's last byte lands in a high half, which pads it
        // with zero.
        CheckSum checksum = getPseudoCheckSum(packet.length);
        checksum.putBytes(tcpPacket);
        checksum.putBytes(packet);
        
        tcpPacket[CHECKSUM]   = (byte)checksum.getHighByteInverted();
        tcpPacket[CHECKSUM+1] = (byte)checksum.getLowByteInverted();
        
        return tcpPacket;
    }    
    
    public CheckSum getPseudoCheckSum(int size){
        CheckSum pseudoHeader = new CheckSum();
                
        // Throws ClassCastException unless the parent is an IP. Adds the 12-byte pseudo-header:
        // both addresses, a zero byte, protocol 6 and the TCP length, e.g. 10 + 20 = 30 for a
        // 10-byte payload.
        pseudoHeader.putBytes(((IP)getParent()).getIPSourceAddress());
        pseudoHeader.putBytes(((IP)getParent()).getIPDestinationAddress());
        
        pseudoHeader.putByte(0);
        pseudoHeader.putByte(getProtocol());
        pseudoHeader.putInt16(size + TCPHDR_LEN);
        
        return pseudoHeader;
    }    
    
    public byte getProtocol(){
        return PROTOCOL_TCP;
    } 

    public String getLayerName(){
        return "TCP";
    }
    
    
}
