/*
 * Contract for an element that carries a loop type and one loop-characteristics object, which can
 * be read as is or as its standard or multi-instance form.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

public interface I_BPMNLoopCharacteristics
{
  BPMNLoopType getLoopType();

  void setLoopType(BPMNLoopType loopType);

  BPMNLoopCharacteristics getLoopCharacteristics();

  BPMNStandardLoopCharacteristics getStandardLoopCharacteristics();

  BPMNMultiInstanceLoopCharacteristics getMultiInstanceLoopCharacteristics();

  void setLoopCharacteristics(BPMNLoopCharacteristics loopCharacteristics);
}
