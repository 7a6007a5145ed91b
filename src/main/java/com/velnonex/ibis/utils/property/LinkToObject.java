/*
 * Holds a reference to an element in a model as four strings: model name, model type, object ID
 * and object name. Each starts as "" and is set through setters that accept any value, null
 * included.
 */
package com.velnonex.ibis.utils.property;

import java.io.Serializable;

public class LinkToObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String myModelName = "";
    private String myModelType = "";
    private String myElementObjectID = "";
    private String myElementObjectName = "";

    public void setObjectName(String elementName) {
        myElementObjectName = elementName;
    }

    public String getObjectName() {
        return myElementObjectName;	
    }

    public void setModelType(String modelType) {
        myModelType = modelType;
    }

    public String getModelType() {
        return myModelType;
    }

    public void setModelName(String modelName) {
        myModelName = modelName;
    }

    public String getModelName() {
        return myModelName;
    }

    public void setObjectID(String objectID) {
        myElementObjectID = objectID;
    }

    public String getObjectID() {
        return myElementObjectID;
    }
    
    /**
     * True on a null or zero-length model name; type, ID and object name are not checked, so a
     * link with only an object ID still counts as empty.
     */
    public boolean isEmpty(){
        return getModelName() == null || getModelName().length() == 0;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(getModelName());	
        // With model "Orders" and object "Item7" this gives "Orders :Item7".
        buf.append(" :" + getObjectName());

        return buf.toString();
    }

}
