package com.eltavan.apt;

/**
 * The base of an event: it holds the object that the event came from.
 */
public class EventObject {

    protected Object mySource;

    public Object getSource(){
        return mySource;
    }
}
