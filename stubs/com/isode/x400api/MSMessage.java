// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. A message in the message store, with its type (1 message, 2 report, 3 probe).
package com.isode.x400api;

public class MSMessage extends X400Object {
    int type;

    public int GetType() { return type; }
}
