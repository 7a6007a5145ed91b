package com.velnonex.ibis.configuration.utils;

/**
 * This class is the basic type for Singleton-pattern classes.
 */
public interface Singleton {

}
