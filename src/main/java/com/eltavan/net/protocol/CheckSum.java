package com.eltavan.net.protocol;

public class CheckSum{
    private boolean myCheckHigh = true;
    private int myCheckSum = 0;
    private int myCount = 0;
    
    public int count(){
        return myCount;
    }
    
    /**Runs a checksum over a set of bytes and determines if the checksum is valid.
     * returns true if it is
     *
     */
    public static boolean isAValidCheckSum(byte[] bytes, int len){
        CheckSum checksum = new CheckSum();
        checksum.putBytes(bytes, len);
        return checksum.isAValidChecksum();
    }
    
    public static int computeCheckSum(byte[] bytes, int len){
        CheckSum checksum = new CheckSum();
        checksum.putBytes(bytes, len);
        return checksum.getCheckSum();
    }
    
    public void putBytes(byte[] bytes){
        putBytes(bytes, bytes.length);
    }
        
    public void putBytes(byte[] bytes, int len){
        for (int i = 0; i < len; i++){
            putByte(bytes[i]);
        }
    }
    
    /** Returns the bytes MSB, inverted and 0xFF'd..  
    *  Use this if you are getting the checksum from this class and writing
    *  it directly to a packet, if not, just use getCheckSum()
    */
    public int getHighByteInverted(){
        return ((~getCheckSum() >> 8) & 0xFF);
    }
    
    /** Returns the bytes LSB, inverted and 0xFF'd..  
    *  Use this if you are getting the checksum from this class and writing
    *  it directly to a packet, if not, just use getCheckSum()
    */
    public int getLowByteInverted(){
        return (~getCheckSum() & 0xFF);
    }
    
    public void putByte (int b){
        check(b);
    }
    
    public void putInt16 (int b){
        check((b >> 8) & 0xFF);
        check(b & 0xFF);
    }

    public void putInt32 (long b){
        check((int) ((b >> 24) & 0xFF));
        check((int) ((b >> 16) & 0xFF));
        check((int) ((b >> 8) & 0xFF));
        check((int) (b & 0xFF));
    }
    
    public void checkString(String s){
        for (int i = 0; i < s.length(); i ++){
            check(s.charAt(i));
        }
    }
    
    public void check (int b){
        if (myCheckHigh){
            myCheckSum += (b & 0xFF) << 8;
        } else {
            myCheckSum += (b & 0xFF);
        }
        myCheckHigh = !myCheckHigh;
        myCount ++;
    }
    
    public int getCheckSum(){
        int checksum = myCheckSum;
        while ((checksum >> 16) != 0){
            checksum = (checksum & 0xFFFF) + (checksum >> 16);
        } 
        return checksum;
    }
    
    public boolean isAValidChecksum(){
        if (getCheckSum() == 0xFFFF){
            return true;
        } else {
            return false;
        }
    }
    
    public void reset(){
        myCheckHigh = true;
        myCheckSum = 0;
        myCount = 0;
    }

    public void PadHigh(){
        myCheckHigh = true;
    }
}
