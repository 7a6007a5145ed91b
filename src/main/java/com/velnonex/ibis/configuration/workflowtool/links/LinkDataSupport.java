package com.velnonex.ibis.configuration.workflowtool.links;

/**
 * This interface provides methods which are implemented by classes 
 * holding a {@link LinkDataContainer}.
 */
public interface LinkDataSupport {

    LinkDataContainer getLinkDataContainer();

}
