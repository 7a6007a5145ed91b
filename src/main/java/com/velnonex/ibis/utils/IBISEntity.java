/*
 * Abstract serializable base whose subclasses convert their state to and from a string-keyed
 * Hashtable, where either direction may throw VelnonexException.
 */
package com.velnonex.ibis.utils;

import java.io.Serializable;
import java.util.Hashtable;

public abstract class IBISEntity implements Serializable{

    public IBISEntity(){
    }

    public abstract Hashtable<String, Object> toXmlRpc() throws VelnonexException;

    public abstract void fromXmlRpc(Hashtable<String, Object> hash) throws VelnonexException;
}
