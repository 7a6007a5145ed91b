/*
 * Zero-based positions of the protocol table columns, used to pick which cells get reformatted.
 */
package com.velnonex.ibis.cli.cmds.protocol;

public enum ProtocolColumnIndex {
    
    TYPE(0),
    DESCRIPTION(1),
    DIAGRAM(2),
    GROUP(3);
    
    private final int index;
    
    private ProtocolColumnIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
    
}
