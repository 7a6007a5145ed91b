// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. The attributes an API object holds, and the last integer value a call read from it.
package com.isode.x400api;

import java.util.HashMap;
import java.util.Map;

public abstract class X400Object {
    final Map<Integer, Object> params = new HashMap<>();
    int intValue;

    public int GetIntValue() { return intValue; }
}
