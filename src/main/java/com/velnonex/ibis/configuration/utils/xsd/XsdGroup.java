package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdGroup extends XsdContainer {

   // no additional methods

}
