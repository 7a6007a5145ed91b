/*
 * Applies an XSLT stylesheet, read from a stream, to an XML source and writes the output to a
 * file. It uses the transformer factory supplied by XsltUtil. Failures are printed to standard
 * error and not rethrown.
 */
package com.velnonex.ibis.benchmark.report.output;

import com.velnonex.ibis.configuration.xslt.XsltUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;

public class XslTransformer
{
  public void transform(final Source xmlSource,
                        final InputStream xsltFile,
                        final File htmlOutputFile)
  {
    FileOutputStream fos = null;
    try
    {
      // The output file is opened first, so it is created or truncated even when no factory is
      // available or the transformation fails.
      fos = new FileOutputStream(htmlOutputFile);
      final Source xsltSource = new StreamSource(xsltFile);
      final TransformerFactory factory = XsltUtil
          .getEnterpriseTransformerFactory();
      // When the factory is null, the transformation is skipped and the output file stays empty.
      if (factory != null)
      {
        final Transformer transformer = factory
            .newTransformer(xsltSource);
        transformer
            .transform(xmlSource, new StreamResult(fos));
      }
    }
    catch (final FileNotFoundException e)
    {
      System.err.println(e);
    }
    catch (final TransformerConfigurationException e)
    {
      System.err.println(e);
    }
    catch (final TransformerException e)
    {
      System.err.println(e);
    }
    finally
    {
      // Only the output stream is closed here. The stylesheet stream is left open.
      IOUtils.closeQuietly(fos);
    }
  }
}
