package com.eltavan.net.protocol;

/**
 * This abstract class is used to define an element on the protocol stack.
 * Each element has an optional parent and child layer, and passes packets between them.
 */
 
 
public abstract class ProtocolStackElement{    

    public static final int PROTOCOL_UNKNOWN = 0;
    public static final int PROTOCOL_ICMP    = 1;
    public static final int PROTOCOL_TCP     = 6;
    public static final int PROTOCOL_UDP     = 17;    
    public static final int PROTOCOL_IP      = 21;

    public static final int STATE_LAYER_UP      = 0;
    public static final int STATE_LAYER_DOWN    = 1;
    public static final int STATE_LAYER_UNKNOWN = 2;

    protected byte currentState;
    
    private ProtocolStackElement myParent;
    private ProtocolStackElement myChild;
    private ProtocolStackListener myListener;
    
    private boolean myLayerUp;
    
    public ProtocolStackElement(ProtocolStackElement child) {        
        append(child);
        currentState = STATE_LAYER_UNKNOWN;
    }
    
    public void protocolArrived(ProtocolStackElement child){
    }
        
    /** Receives a packet from below and passes this information up to the next layer, or it may
     * pass it back down to create a reply etc.
     * The default should be that the received packet is passed up to the next layer
     *
     * @param packet
     */
    public abstract void receivedPacket(byte[] packet, int len);
    
    /** This is the converse of the previous method, and passes a packet from the upper layer, down.    
     *
     *
     * @param packet
     */
    public abstract byte[] transmitPacket(byte[] packet);
    
    /**This sets that a layer is up and running within a protocol.
     *
     */
    public void setLayerUp(){
        myLayerUp = true;
    }
    
    /**This is a method to open connections on the stack, each layer may have a variation
     * of this.  By default the request is passed on to the child layer.
     *
     */    
    public boolean open(){
        if (myChild != null){
            return myChild.open();
        }
        return true;
    }
    /**This returns true if the protocol has a connection, or is connected and ready to go
     * 
     *
     */
    public boolean isLayerUp(){       
        if (myChild == null){
            return myLayerUp;
        }
        if (myLayerUp && myChild.isLayerUp()){
            return true;
        }
        return false;        
    } 
    
    public void addListener(ProtocolStackListener listener){
        myListener = listener;
    }
    
    public ProtocolStackListener getListener(){
        return myListener;
    }
    
    public ProtocolStackElement getTopMost(){
        if (myParent == null){
            return this;
        } else {
            return myParent.getTopMost();
        }
    }
    
    public ProtocolStackElement getBottomMost(){
        if (myChild == null){
            return this;
        } else {
            return myChild.getBottomMost();
        }
    }
    
    /**True if this is a server connection, false if something else.
     *
     */
    public boolean isServerConnection(){
        if (myChild != null){
            return myChild.isServerConnection();
        } else {
            return false;
        }
    }
    
    /**This marks the next layer, so that we can request a
     * certain type of connection.
     *
     */
    public void append(ProtocolStackElement child){
        myChild = child;
        if (child != null){            
            child.setParent(this);
        }
    }
    
    public int requestState(int request){
      return STATE_LAYER_UNKNOWN;                  
    }
    
    public void setParent(ProtocolStackElement parent){
        myParent = parent;        
    }
    
    /**Notifies this layer's listener, or if it has none, the neighbouring layers.
     *
     */
    public void notifyListener(){
        notifyListener(null);
    }
    
    //hands the notice on to the neighbours other than the one it came from
    private void notifyListener(ProtocolStackElement from){
        if (myListener != null){
            myListener.protocolArrived(this);
        } 
        else {
            if (myParent != null && myParent != from){
                myParent.notifyListener(this);
            }
            if (myChild != null && myChild != from){
                myChild.notifyListener(this);
            }
        }
    }
    
    public ProtocolStackElement getParent(){
        return myParent;
    }
    
     public ProtocolStackElement getChild(){
        return myChild;
    }        
    
    public boolean childExists(){
        if (myChild != null){
            return true;
        } else {
            return false;
        }
    }
    
    public boolean parentExists(){
        if (myParent != null){
            return true;
        } else {
            return false;
        }
    }    
    
    public String getLayerName(){
        return "UNKNOWN STACK ELEMENT";
    }
    
    /**Call this method to print the layer names and child layer names to the standard output.
     *
     */
    public void printStackTree(){
        System.out.println(getLayerName());
        if (myChild != null){
            myChild.printStackTree();
        }
    }
    
    /**Returns the byteCode of that layers protocol type.
     * Layers that don't return their own protocol return a PROTOCOL_UNKNOWN.
     *
     */
    public byte getProtocol(){
        return PROTOCOL_UNKNOWN;
    }
    
    /**searches the stack for any protocol 
     * returns the layer as a ProtocolStackElement class
     * use if you are trying to collect the data from this layer
     */
    public ProtocolStackElement getProtocol(String name){
        if (getLayerName().equals(name)){
            return this;
        }
        if (myParent != null){
            return myParent.getProtocol(name);
        }
        return null;
    }
    
    //*****************************************************************//
    // Some useful static methods to use throughout classes            //
    //*****************************************************************//    
    
    /** Creates a copy of a packet, should never assume that an array passed to a byte is not used again
     * so a copy should always be made.
     *
     */
    protected static byte[] copyPacket(byte[] packet, int length){
        byte[] packetCopy = new byte[length];
        System.arraycopy(packet, 0, packetCopy, 0, length);
        return packetCopy;
    }
    
    /**Returns a packet that is larger than the method was passed.  The contents of it are added onto the end
     * and the rest is available for the method.
     *
     */
    protected static byte[] extendPacket(byte[] packet, int extendSize){
        byte[] extendedPacket = new byte[packet.length+extendSize];
        System.arraycopy(packet, 0, extendedPacket, extendSize, packet.length);
        return extendedPacket;
    }
            
    public static byte[] catBytes(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }          
    
    public static void writeInt16(byte[] b, int start, int writeValue){
        b[start  ] = (byte) ((writeValue >> 8) & 0xFF);
        b[start+1] = (byte) (writeValue & 0xFF);
    }
    
    public static void writeInt32(byte[] b, int start, long writeValue){
        b[start  ] = (byte) ((writeValue >> 24) & 0xFF);
        b[start+1] = (byte) ((writeValue >> 16) & 0xFF);
        b[start+2] = (byte) ((writeValue >> 8)  & 0xFF);
        b[start+3] = (byte) (writeValue         & 0xFF);
    }        
    
    public static void writeBytes(byte[] b, int start, byte[] writeValue){
        for (int i = 0; i<writeValue.length; i++){
            b[start+i] = writeValue[i];
        }
    }    
    
    public static int readInt16(byte[] b, int start){
        return ((b[start] & 0xFF) << 8) + (b[start+1] & 0xFF);
    }
    
    public static long readInt32(byte[] b, int start){
        return ((long) (b[start] & 0xFF) << 24) + ((b[start+1] & 0xFF) << 16) + ((b[start+2] & 0xFF) << 8) + (b[start+3] & 0xFF);
    }  
    
    public static int createState(int stateChange, int event){
        return (event << 4) + stateChange;
    }
    
    public static int createState(int stateChange, int event1, int event2) {
        
        return (event2 << 8) + (event1 << 4) + stateChange;
        
    }
    
    public static int createState(int stateChange, int event1, int event2, int event3) {
        
        return (event3 << 12) + (event2 << 8) + (event1 << 4) + stateChange;
        
    }
    
    public String formatIPAddress(long ip){
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
    
}
