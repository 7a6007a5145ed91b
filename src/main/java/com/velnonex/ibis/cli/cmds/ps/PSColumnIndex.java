/*
 * Zero-based positions of the process status table columns, with the five user-defined columns
 * taking 9 through 13 after the tag.
 */
package com.velnonex.ibis.cli.cmds.ps;

public enum PSColumnIndex {
    
    OWNER(0),
    WORKFLOW_ID(1),
    PRIORITY(2),
    STATUS(3),
    START_TIME(4),
    WORKFLOW_NAME(5),
    MODULE_NAME(6),
    NODE_NAME(7),
    TAG(8),
    USER_DEFINED_1(9),
    USER_DEFINED_2(10),
    USER_DEFINED_3(11),
    USER_DEFINED_4(12),
    USER_DEFINED_5(13);

    private final int index;

    private PSColumnIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
