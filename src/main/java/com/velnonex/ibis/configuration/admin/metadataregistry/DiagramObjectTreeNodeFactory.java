/*
 * Caches one DiagramObjectTreeNode per known diagram object name. Repeated lookups with the same
 * name return the same node object until clear() empties the cache.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.utils.MetadataManagerHelper;

import java.util.HashMap;
import java.util.Map;

public final class DiagramObjectTreeNodeFactory {

  private static final Map<String, DiagramObjectTreeNode> diagramObjects = new HashMap<String, DiagramObjectTreeNode>();

  private DiagramObjectTreeNodeFactory() {

  }

  public static DiagramObjectTreeNode getInstance(String obectName) {
    // Null is returned both for a null name and for a name that is not in
    // MetadataManagerHelper.getDiagramObjectNames(); unknown names are never cached.
    if (obectName != null) {
      if(MetadataManagerHelper.getDiagramObjectNames().contains(obectName)){
        return diagramObjects.computeIfAbsent(obectName, s -> new DiagramObjectTreeNode(obectName));
      }else{
        return null;
      }
    } else {
      return null;
    }

  }

  public static void clear() {
    diagramObjects.clear();
  }
}
