package com.velnonex.ibis.plugins;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry point every plugin implements. Input and output messages are passed as parallel stream
 * arrays, with property messages separate from content messages.
 */
public abstract interface I_IBISPluginInterface {

	/**
	 * Execute method which has to run the execution source code of the
	 * plugin.
	 * 
	 * @param inputMessages
	 *            array of input messages
	 * @param propertiesInputMessages
	 *            array of property input messages
	 * @param outputMessages
	 *            array of output messages
	 * @param propertiesOutputMessages
	 *            array of property output messages
	 * @throws VelnonexException
	 */
	public abstract void execute(InputStream[] inputMessages, InputStream[] propertiesInputMessages,
			OutputStream[] outputMessages, OutputStream[] propertiesOutputMessages) throws VelnonexException;

}
