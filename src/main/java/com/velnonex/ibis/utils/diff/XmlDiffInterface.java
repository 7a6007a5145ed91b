/*
 * Contract for diffing two documents, with per-element identity paths used for matching.
 */
package com.velnonex.ibis.utils.diff;

import org.dom4j.Document;
import org.dom4j.Element;

public interface XmlDiffInterface {

  Element getDiff(Document masterDocument, Document secondDocument);

  void addIdentityPath(String elementName, String identityPath);

  void clearIdentityPaths();
}
