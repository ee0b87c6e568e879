package com.eltavan.net.protocol;

/**
 * An interface to define an entity as having the ability to listen to protocol stack codes.
 */

public interface ProtocolStackListener{

    public abstract void protocolArrived(ProtocolStackElement receivedProtocol);
}
