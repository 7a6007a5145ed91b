/*
 * Reads the XMP metadata stream from a PDF's document catalog and returns it as an XML document
 * property named zugferdPdfMetaData.
 */
package com.velnonex.ibis.plugins.zugferd;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.IOException;

import org.apache.jempbox.xmp.XMPMetadata;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataExtractor {

  private final Logger logger = LoggerFactory.getLogger(MetaDataExtractor.class);

  /**
   * Throws VelnonexException instead of returning null when the catalog holds no metadata stream,
   * so callers always get a usable PDMetadata.
   */
  public PDMetadata getMetadata(final PDDocument doc) throws VelnonexException {
    final PDDocumentCatalog cat = doc.getDocumentCatalog();
    final PDMetadata metadata = cat.getMetadata();
    if (metadata == null) {
      throw new VelnonexException("No meta data found.");
    }
    return metadata;
  }

  public XMLDocumentProperty extractAllMetaData(final PDDocument doc) throws VelnonexException {
    if (logger.isDebugEnabled()) {
      logger.debug("extractAllMetadata");
    }
    final PDMetadata metadata = getMetadata(doc);

    try {
      // The XMP is parsed only to learn its declared encoding, which is then used to decode the
      // raw metadata bytes into the returned string.
      final XMPMetadata xmpMetadata = XMPMetadata.load(metadata.createInputStream());
      return new XMLDocumentProperty("zugferdPdfMetaData", new String(metadata.toByteArray(), xmpMetadata.getEncoding()));
    } catch (final IOException e) {
      logger.error("extractMetaData: ", e);
      throw new VelnonexException("Error while extracting the meta data ", e);
    }
  }
}
