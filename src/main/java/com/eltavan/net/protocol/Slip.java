package com.eltavan.net.protocol;

public class Slip extends ProtocolStackElement {

    public static final byte SLIP_END = (byte)0xC0;
    public static final byte SLIP_ESC = (byte)0xDB;
    public static final byte ESC_END  = (byte)0xDC;
    public static final byte ESC_ESC  = (byte)0xDD;
    
    byte[] myPacketBuffer = new byte[1200];
    int myPosition = 0;
    byte myPreviousByte = 0;   
    
    public Slip(ProtocolStackElement child) {
        super(child);                          
    }

    public String getLayerName(){
        return "SLIP";
    }
    
    private int computeSlipPacketSize(byte[] packet){
        int size= packet.length + 2; //one byte for each of the slip_end's
        for (int i = 0; i<packet.length; i++){
            switch (packet[i]){
                case SLIP_END:
                    size ++ ; //add a byte for the eventual SLIP_ESC, we replace the SLIP_END byte with ESC_END
                    break;
                case SLIP_ESC:
                    size ++ ;  //add a byte for the eventual SLIP_ESC, we replace the SLIP_ESC byte with ESC_ESC
                    break;
            } 
        }
        return size;
    }
    
    private byte[] wrapPacketWithSlipEnvelope(byte[] packet){
        byte[] slipPacket = new byte[computeSlipPacketSize(packet)];
        int slipPosition = 1; //one for the start
        for (int i = 0; i<packet.length; i++){
            switch (packet[i]){
                case SLIP_END:
                    slipPacket[slipPosition++] = SLIP_ESC;
                    slipPacket[slipPosition++] = ESC_END;
                    break;
                case SLIP_ESC:
                    slipPacket[slipPosition++] = SLIP_ESC;
                    slipPacket[slipPosition++] = ESC_ESC;
                    break;
                default:
                    slipPacket[slipPosition++] = packet[i];
                    break;
            } 
        }        
        slipPacket[0] = SLIP_END;
        slipPacket[slipPacket.length - 1] = SLIP_END;
        return slipPacket;
    }
    
    /** Puts protocol in SLIP format, and then passes protocol data to a lower layer.
     * 
     * 
     */
    public byte[] transmitPacket(byte[] packet){
        
        if (childExists()) {
            return wrapPacketWithSlipEnvelope(getChild().transmitPacket(packet));
        }
        
        return wrapPacketWithSlipEnvelope(packet);  
    }
    
    /**Receives a packet object and navigates the protocol as per defined in Slip (SLIP)
     * 
     */
    public void receivedPacket (byte[] received, int count) {
        
        for (int i = 0; i < count; i++) {
            switch (received[i]){
                case SLIP_END:
                    if (myPosition != 0){
                        byte[] packet = copyPacket(myPacketBuffer, myPosition);
                        if (childExists())
                            getChild().receivedPacket(packet, packet.length);                            
                    }
                    myPosition = 0;
                    break;
                case SLIP_ESC:
                    //the escaped byte is resolved when the next byte arrives
                    break;
                case ESC_END:
                    if (myPreviousByte == SLIP_ESC){
                        storeByte(SLIP_END);
                    }else {
                        storeByte(ESC_END);
                    }
                    break;
                case ESC_ESC:
                    if (myPreviousByte == SLIP_ESC){
                        storeByte(SLIP_ESC);
                    } else {
                        storeByte(ESC_ESC);                        
                    }
                    break;
                default:
                    storeByte(received[i]);
                    break;                
            }            
            myPreviousByte = received[i];
        }        
    }      

    private void storeByte(byte b){
        if (myPosition < myPacketBuffer.length){
            myPacketBuffer[myPosition++] = b;
        }
    }
}
