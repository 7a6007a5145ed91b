/*
 * Runs one plugin by handing it four fixed three-slot arrays: input streams, property streams,
 * output streams and property-output streams. Callers first use the setters to supply inputs and
 * property handlers, then call execute, which creates fresh output buffers, turns the global
 * module data into XML when it is set, and passes all four arrays to the plugin. After that,
 * getPrimaryOutput and getVarOutputMapping read the two buffers the plugin filled: output slot 0
 * and property-output slot 1. Writes to every other output slot go to null streams and are
 * discarded.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.apache.commons.io.output.NullOutputStream;

public class PluginExecutor
{
  private static final IBISTracer Tracer = IBISTracer.getTracer (PluginExecutor.class);
  private I_IBISPluginInterface plugin = null;

  private InputStream primaryInputStream = null;
  /**
   * The second and third inputs start as empty streams, so the plugin sees non-null streams in
   * slots 1 and 2 unless a setter passes null.
   */
  private InputStream secondInputStream = new FastByteArrayInputStream ("".getBytes ());
  private InputStream thirdInputStream = new FastByteArrayInputStream ("".getBytes ());

  /**
   * Stays null until execute. If it is still null then, execute replaces it with an empty
   * IBISPluginPropertyHandler, which remains on the executor for later runs.
   */
  private IBISPropertyHandler modulePropertyHandler = null;
  private IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler ();
  private GlobalModuleData globalModuleData = null;

  // Primary output of the plugin
  private FastByteArrayOutputStream primaryOutputStream = null;
  // Variable output of the plugin
  private FastByteArrayOutputStream propertyOutputStream = null;

  public PluginExecutor (I_IBISPluginInterface plugin)
  {
    this.plugin = plugin;
    this.primaryInputStream = new FastByteArrayInputStream ("".getBytes ());
  }

  public void execute ()
          throws VelnonexException
  {
    if (modulePropertyHandler == null)
    {
      modulePropertyHandler = new IBISPluginPropertyHandler ();
    }
    // Each run creates new buffers, so calling execute again drops the output of the previous run.
    primaryOutputStream = new FastByteArrayOutputStream ();
    propertyOutputStream = new FastByteArrayOutputStream ();

    InputStream globalModuleDataAsXmlStream = null;
    if (globalModuleData != null)
    {
        IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
        byte[] bytesFromGlobalModuleData = ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections.singleton(globalModuleData));
        globalModuleDataAsXmlStream = new ByteArrayInputStream(bytesFromGlobalModuleData);
    }
    InputStream[] inputMessages = new InputStream[3];
    inputMessages[0] = primaryInputStream;
    inputMessages[1] = secondInputStream;
    inputMessages[2] = thirdInputStream;

    InputStream[] propertyMessages = new InputStream[3];
    propertyMessages[0] = modulePropertyHandler.getInputStream ();
    propertyMessages[1] = workflowSystemProperties.getInputStream ();
    // Slot 2 is null when no global module data was set, and the plugin receives that null.
    propertyMessages[2] = globalModuleDataAsXmlStream;

    OutputStream[] outputMessages = new OutputStream[3];
    outputMessages[0] = primaryOutputStream;
    // Anything the plugin writes to output slots 1 and 2 is thrown away.
    outputMessages[1] = new NullOutputStream ();
    outputMessages[2] = new NullOutputStream ();

    OutputStream[] propertyOutputMessages = new OutputStream[3];
    propertyOutputMessages[0] = new NullOutputStream ();
    // Only property-output slot 1 is kept, and getVarOutputMapping reads it back.
    propertyOutputMessages[1] = propertyOutputStream;
    propertyOutputMessages[2] = new NullOutputStream ();

    this.plugin.execute (inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
  }

  public void setPrimaryInputStream (InputStream is)
  {
    this.primaryInputStream = is;
  }

  public void setSecondInputStream (InputStream is)
  {
    this.secondInputStream = is;
  }

  public void setThirdInputStream (InputStream is)
  {
    this.thirdInputStream = is;
  }

  public void setModulePropertyHandler (IBISPropertyHandler ph)
  {
    this.modulePropertyHandler = ph;
  }

  public void setWorkflowSystemProperties (IBISPropertyHandler ph)
  {
    this.workflowSystemProperties = ph;
  }

  public void setGlobalModuleData(GlobalModuleData globalModuleData)
  {
    this.globalModuleData = globalModuleData;
  }

  public InputStream getPrimaryOutput ()
  {
    // The buffer is created only in execute, so calling this first throws a NullPointerException.
    return primaryOutputStream.getInputStream ();
  }

  public IBISPluginPropertyHandler getVarOutputMapping ()
  {
    // A parse failure is only logged, so the caller gets an empty or partly filled handler instead
    // of an exception.
    IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler ();
    try
    {
      ph.read (propertyOutputStream.getInputStream ());
    }
    catch (Exception ex)
    {
      Tracer.log (ex);
    }
    return ph;
  }

  @Deprecated
  public void setModulPropertyHandler (IBISPropertyHandler ph)
  {
    setModulePropertyHandler (ph);
  }

  @Deprecated
  public void setSecondModulePropertyHandler (IBISPropertyHandler ph)
  {
    setWorkflowSystemProperties (ph);
  }

  /**
   * Does nothing with its argument.
   */
  @Deprecated
  public void setThirdModulePropertyHandler (IBISPropertyHandler ph)
  {
  }

}
