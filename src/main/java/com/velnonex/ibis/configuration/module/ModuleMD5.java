package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISProperties;

import java.io.ByteArrayOutputStream;

import org.dom4j.Document;

/**
 * An implementation of MD5 hash computing and comparison for {@link Document} content and {@link IBISPropertyHandler}
 * objects. <br>
 * Additionally {@link ISProperties} can be processed.
 */
public class ModuleMD5
{
	/**
	 * Shared by the static getMD5 methods, which log a failure here and then return null.
	 */
	private static IBISTracer Tracer = IBISTracer
			.getTracer(ModuleMD5.class);

	/** the old md5 object */
	private String oldMD5 = null;

	/**
	 * default constructor
	 * 
	 * @see #keepFrom(IBISPropertyHandler)
	 * @see #keepFrom(Document)
	 */
	public ModuleMD5()
	{
	}

	/**
	 * creates the md5 object
	 * 
	 * @param oldProperties
	 *            an {@link IBISPropertyHandler} object to compute the MD5 from
	 * @see #getMD5(IBISPropertyHandler)
	 */
	public ModuleMD5(IBISPropertyHandler oldProperties)
	{
		this.oldMD5 = getMD5(oldProperties);
	}

	/**
	 * Keep the given {@link IBISPropertyHandler} to be compared with another one.
	 * 
	 * @param oldProperties
	 *            the {@link IBISPropertyHandler} object to compute the MD5 from
	 */
	public void keepFrom(IBISPropertyHandler oldProperties)
	{
		oldMD5 = getMD5(oldProperties);
	}

	/**
	 * Keep the given {@link Document} to be compared with another one.
	 * 
	 * @param document
	 *            the {@link Document} object to compute the MD5 from
	 */
	public void keepFrom(Document document)
	{
		oldMD5 = getMD5(document);
	}

	/**
	 * Compares the given new property handler to the old one provided with {@link #keepFrom(IBISPropertyHandler)} or by
	 * the constructor.
	 * 
	 * @param currentProperties
	 *            the {@link IBISPropertyHandler} object to compute the MD5 from
	 * @return <code>true</code> if the MD5 has changed, otherwise <code>false</code>.
	 */
	public boolean isModified(IBISPropertyHandler currentProperties)
	{
		String currentMD5 = getMD5(currentProperties);
		return isModified(currentMD5);
	}

	/**
	 * Compares the given new document to the old one provided with {@link #keepFrom(Document)} or by the constructor.
	 * 
	 * @param currentDocument
	 *            the {@link Document} object to compute the MD5 from
	 * @return <code>true</code> if the MD5 has changed, otherwise <code>false</code>.
	 */
	public boolean isModified(Document currentDocument)
	{
		String currentMD5 = getMD5(currentDocument);
		return isModified(currentMD5);
	}

	/**
	 * Compares two MD5 objects.
	 * 
	 * @param currentMD5
	 *            the 2nd MD5, for comparison with the first.
	 * @return <code>false</code> if the old MD5 is set and the passed MD5 is <code>null</code> or equal to it,
	 *         otherwise <code>true</code>.
	 * @see #oldMD5
	 */
	private boolean isModified(String currentMD5)
	{
		// An unset old value always counts as modified. While it is set, a null current value
		// (null input or a failed computation) counts as unchanged.
		if ((oldMD5 != null) && ((currentMD5 == null) || oldMD5.equals(currentMD5)))
			return false;
		else
			return true;
	}

	/**
	 * A converter method that create's the MD5 of the given {@link IBISPropertyHandler} object.
	 * 
	 * @param propertyHandler
	 *            the {@link IBISPropertyHandler} object to compute the MD5 from
	 * @return the computed MD5.
	 * @see #getMD5(Document)
	 */
	public static String getMD5(IBISPropertyHandler propertyHandler)
	{
		// Null input and any exception both give null, so a caller cannot tell a failure from a
		// missing handler.
		if (propertyHandler != null)
		{
			try
			{
				return getMD5(propertyHandler.getDocument());
			}
			catch (Exception ex)
			{
				Tracer.error("Could not create the md5 for the current properties.", ex);
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * A converter method that create's the MD5 of the given {@link Document} object.
	 * 
	 * @param document
	 *            the {@link Document} object to compute the MD5 from
	 * @return the computed MD5.
	 */
	public static String getMD5(Document document)
	{
		if (document != null)
		{
			try
			{
				// The document is serialized with asXML and its bytes are passed to Encoder.encode
				// with mode 7. The result is read as US-ASCII text, so documents with identical
				// XML text give equal strings.
				return new String(Encoder.encode(document.asXML().getBytes(), 7), "US-ASCII");
			}
			catch (Exception ex)
			{
				Tracer.error("Could not create the md5 for the current document.", ex);
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * Keep the given {@link ISProperties} to be compared with another one.
	 * 
	 * @param oldProperties
	 *            the {@link ISProperties} object to compute the MD5 from
	 */
	public void keepFrom(ISProperties oldProperties)
	{
		oldMD5 = getMD5(oldProperties);
	}

	/**
	 * Compares the given new property configuration to the old one delivered by
	 * {@link ModuleMD5#keepFrom(ISProperties)} manually set or by the constructor.
	 * 
	 * @param currentProperties
	 *            the {@link ISProperties} object to compute the MD5 from
	 * @return <code>true</code> if the MD5 has changed, otherwise <code>false</code>.
	 */
	public boolean isModified(ISProperties currentProperties)
	{
		String currentMD5 = getMD5(currentProperties);
		return isModified(currentMD5);
	}

	/**
	 * A converter method that create's the MD5 of the given {@link ISProperties} object.
	 * 
	 * @param properties
	 *            the {@link ISProperties} object to compute the MD5 from
	 * @return the computed MD5.
	 */
	public static String getMD5(ISProperties properties)
	{
		if (properties != null)
		{
			try
			{
				// The properties are saved to an in-memory buffer so that exactly the saved bytes
				// are encoded. Any exception from save yields null.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				properties.save(output);
				return new String(Encoder.encode(output.toByteArray(), 7), "US-ASCII");
			}
			catch (Exception ex)
			{
				Tracer.error("Could not create the md5 for this properties.", ex);
				return null;
			}
		}
		else
			return null;
	}
}
