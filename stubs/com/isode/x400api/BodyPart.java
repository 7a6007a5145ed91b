// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. A body part: its attributes are kept in memory; GetBpLen gives the length of the last read data.
package com.isode.x400api;

public class BodyPart extends X400Object {
    int length;

    public int GetBpLen() { return length; }
}
