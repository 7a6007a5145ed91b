/*
 * Pairs display text with an integer level; renderers show the text through toString and color the
 * cell by the level.
 */
package com.velnonex.ibis.configuration.admin.monitor.table.renderer;

public class ColorLevelCell {

    private String _value;
    private int _level;

    public ColorLevelCell(String value, int level) {
        _value = value;
        _level = level;
    }

    public int getLevel() {
        return _level;
    }

    @Override
    public String toString() {
        return _value;
    }
}
