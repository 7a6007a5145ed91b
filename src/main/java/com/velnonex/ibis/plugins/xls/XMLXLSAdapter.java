package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runtime entry point for the XML-to-XLS conversion, which hands every call to a single
 * XMLXLSAdapter_impl.
 */
public class XMLXLSAdapter implements I_IBISPluginInterface {

    private XMLXLSAdapter_impl impl;

    /**
     * Default constructor
     */
    public XMLXLSAdapter() {
        // One impl per adapter instance, so values read from properties stay in it until the next
        // call overwrites them.
        impl = new XMLXLSAdapter_impl();
    }

    /**
     * Executes the plugin using the deployed properties. For more details see
     * {@link com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(InputStream[], InputStream[], OutputStream[], OutputStream[])}
     * .
     * 
     * @param inputMessages
     *            the input messages as streams
     * @param propertyMessages
     *            the property messages containing a key value pairs of configuration values
     * @param outputMessages
     *            the output messages as streams
     * @param propertyOutputMessages
     *            the message containing the changed property messages of the output message(s)
     * @throws VelnonexException
     *             in case any error occurs during the execution of the plugin
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, 
            OutputStream[] propertyOutputMessages)
            throws VelnonexException {
        // Message checks, property reading and conversion all happen in the impl.
        impl.execute(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
    }

    /**
     * all the options that can be adjusted for this adapter.<br>
     * currently only one available
     * 
     */
    public static final class Options {
        /**
         * use this option to provide information whether an empty xml document should be created or not.<br>
         * note: if no such property is provided an empty xml document is created
         */
        public static final String CREATEEMPTYDOCUMENT = "createEmptyDocument";
    }

    /**
     * the defaults for the above options
     * 
     */
    public static final class Defaults {
        /**
         * the value for the "createEmptyDocument" property
         */
        public static final boolean CREATEEMPTYDOCUMENT = true;
    }

}
