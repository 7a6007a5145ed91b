/*
 * Sets up the HL7 separator characters — carriage return, "|", "^", "\", "~" and "&" — in the
 * indexed slots of Delimiters. Slot 5 is handled here: it is stored in and read from the getAll()
 * map under cesd.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.VelnonexException;

public class HL7Delimiters extends Delimiters {

    public final static String DEFAULT_C_ELEMENT_SUB_DELIMETER = "&";

    /**
     * sub element delimiter
     */
    private Integer cesd = new Integer(5);

    public HL7Delimiters() {
        super();
        //segment dependant variables
        super.setDelimeter(0, new String("\r"));
        super.setDelimeter(1, "|");
        super.setDelimeter(2, "^");
        super.setDelimeter(3, "\\");
        super.setDelimeter(6, "~");
        //first element dependent variables
        setDelimeter(5, "&");
    }

    /**
     * returns the delimiter of the given type
     * @return
     */
    @Override
    public String getDelimeter(int type) throws VelnonexException {
        // Type 5 is read from the map entry under cesd; every other type is delegated to
        // Delimiters.
        switch (type) {
            case 5:
                return getAll().get(cesd);
            default:
                return super.getDelimeter(type);
        }
    }

    @Override
    public void setDelimeter(int type, String value) {
        switch (type) {
            case 5:
                getAll().put(cesd, value);
                break;
            default:
                super.setDelimeter(type, value);
        }
    }


}
