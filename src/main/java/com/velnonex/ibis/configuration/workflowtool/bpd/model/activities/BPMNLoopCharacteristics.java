package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;

/**
 * The empty base class representing the BPMN Loop Characteristics
 * see also the subclasses for implementation of the loop characteristics.
 * @see BPMNStandardLoopCharacteristics
 * @see BPMNMultiInstanceLoopCharacteristics
 *
 */
public class BPMNLoopCharacteristics extends BPMNBaseElement {
}
