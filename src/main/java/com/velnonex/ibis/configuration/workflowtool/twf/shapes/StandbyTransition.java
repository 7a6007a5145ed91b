/*
 * A transition that only hands its source and target to BaseTransition, so it differs from the
 * base by type alone.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

public class StandbyTransition extends BaseTransition {

    public StandbyTransition(DrawElement source, DrawElement target) {
        super(source, target);

    }

}
