/*
 * Wraps payloads in a 20-byte IPv4 header on the way down and strips that header on the way up.
 * transmitPacket first lets the child layer build its payload, then puts a header in front whose
 * length, protocol byte and checksum come from that payload. receivedPacket removes the first 20
 * bytes and hands the rest to the child. The addresses are parsed once, in the constructor, and
 * the identity counter is static, so every IP instance shares it.
 */
package com.eltavan.net.protocol;

/**
 * This class creates IP Packets from the existing IP payload and the source/destination IP Address
 *  */

public class IP extends ProtocolStackElement {
    public static final int IPHDR_LEN = 20;
    public static final int ICMPHDR_LEN = 4;
    
    private static final int VERSION_HDR = 0 ;
    private static final int SERVICE = 1 ;
    private static final int IP_LENGTH = 2 ;
    private static final int IP_LENGTH_1 = 3 ;
    private static final int IDENT = 4 ;
    private static final int FLAGS_FRAGOFFSET = 6 ;    
    private static final int TIME_2_LIVE = 8 ;
    private static final int PCOL = 9 ;
    private static final int IP_CHECKSUM = 10 ;
    private static final int SOURCE_ADDRESS = 12 ;
    private static final int SRC_ADDRESS_MSB = 12 ;
    private static final int SRC_ADDRESS_2 = 13 ;
    private static final int SRC_ADDRESS_1 = 14 ;
    private static final int SRC_ADDRESS_LSB = 15 ;
    private static final int DESTINATION_ADDRESS = 16 ;
    private static final int DST_ADDRESS_MSB = 16 ;
    private static final int DST_ADDRESS_2 = 17 ;
    private static final int DST_ADDRESS_1 = 18 ;
    private static final int DST_ADDRESS_LSB = 19 ;
    private static final int OPTIONS = 20 ;
    
    byte[] myIPSourceAddress;
    byte[] myIPDestinationAddress;     
    
    /**
     * Only the low byte of this counter reaches the header, so identities repeat every 256
     * packets.
     */
    static int myIdentity;
    
    /**
     * The child must be non-null because setParent is called on it directly; super(child) has
     * already linked it through append.
     */
    public IP(String sourceIPAddress, String destinationIPAddress, ProtocolStackElement child) {
        super(child);
        child.setParent(this);
        myIPSourceAddress = parseIPString(sourceIPAddress);
        myIPDestinationAddress = parseIPString(destinationIPAddress);
    }
    
    public byte[] getIPSourceAddress(){
         return myIPSourceAddress;
    }
    
    public byte[] getIPDestinationAddress(){
        return myIPDestinationAddress;
    }

    public String getLayerName(){
        return "IP";
    }
        
    private byte[] parseIPString(String ipAddress){
        byte[] address = new byte[4];
        
        ipAddress = ipAddress + ".";
        
        int start=0;
        
        for (int i = 0; i<4; i++) {
            int place = ipAddress.indexOf(".",start);
            String digit = ipAddress.substring(start, place);
            address[i] = (byte)Integer.parseInt(digit);
            
            start = place + 1;
        }
        
        return address;        
    }
            
    public void receivedPacket(byte[] packet, int len) {        
        if (len < IPHDR_LEN){
            return;
        }
        // The header is taken as a fixed 20 bytes and its length fields are not read, so a 60-byte
        // input yields a 40-byte payload.
        byte[] unwrappedPacket = new byte[len - IPHDR_LEN];
        System.arraycopy(packet, IPHDR_LEN, unwrappedPacket, 0, unwrappedPacket.length);
        
        if (childExists())
            getChild().receivedPacket(unwrappedPacket, unwrappedPacket.length);
    }

    public byte[] transmitPacket (byte[] packet) {
        if (childExists())
            packet = getChild().transmitPacket(packet);
        byte[] ipPacket = createIpPacket(packet.length);
        return catBytes(ipPacket, packet);
    }
    

    private byte[] createIpPacket(int packetSize){        
        byte[] ipPacket = new byte[IPHDR_LEN];        
        // 0x45 is version 4 with a header length of five 32-bit words.
        ipPacket[VERSION_HDR]            = 0x45;
        // The total length covers header plus payload, e.g. a 40-byte TCP segment gives 60.
        writeInt16(ipPacket, IP_LENGTH , packetSize + IPHDR_LEN);
        ipPacket[IDENT + 1]              = (byte)myIdentity++;
        ipPacket[TIME_2_LIVE]            = 100;
        
        if (childExists())
            ipPacket[PCOL]                   = getChild().getProtocol();
        
        writeBytes(ipPacket, SOURCE_ADDRESS, myIPSourceAddress);
        writeBytes(ipPacket, DESTINATION_ADDRESS, myIPDestinationAddress);
        
        // The sum is taken while the checksum field is still zero. Storing it inverted makes a
        // receiver's sum over the whole header come to 0xFFFF, which is what isAValidChecksum
        // tests.
        CheckSum checksum = new CheckSum();
        
        checksum.putBytes(ipPacket);
        ipPacket[IP_CHECKSUM]   = (byte)checksum.getHighByteInverted();
        ipPacket[IP_CHECKSUM+1] = (byte)checksum.getLowByteInverted();
        
        return ipPacket;        
        
    }   
    
}
