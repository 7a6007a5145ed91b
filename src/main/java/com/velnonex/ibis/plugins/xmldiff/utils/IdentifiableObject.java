package com.velnonex.ibis.plugins.xmldiff.utils;

import org.dom4j.Node;

/**
 * This class represents an object within an xml document, which is unique.
 * Unique means, that the objectID is another identifier than the name and this
 * identifier is inside the object only one time. This means, each child element
 * inside the object has another identifier as the objectID. It is possible to
 * merge different objects based on this objectID.
 *
 */
@SuppressWarnings("rawtypes")
public class IdentifiableObject implements Comparable
{
  /** objectID of object */
  private final String objectID;
  /** original xpath of the object (for resorting) */
  private final String originalPath;
  /** the object itself */
  private final Node object;
  /** start position of this object within an xml stream */
  private long startBytePos = 0;

  /**
   * startBytePos stays 0 until it is set. Objects without a position therefore compare equal to
   * each other.
   */
  public IdentifiableObject( String objectID, String originalPath, Node object )
  {
    this.objectID = objectID;
    this.originalPath = originalPath;
    this.object = object;
  }

  public String getObjectID()
  {
    return objectID;
  }

  public String getOriginalPath()
  {
    return originalPath;
  }

  public Node getObject()
  {
    return object;
  }

  public long getStartBytePos()
  {
    return startBytePos;
  }

  public void setStartBytePos( long startBytePos )
  {
    this.startBytePos = startBytePos;
  }

  /**
   * Compare obejcts by their byte position.
   */
  @Override
  public int compareTo( Object o )
  {
    // The order is descending: an object at byte 20 sorts before one at byte 10, because the
    // larger position returns -1.
    if ( ( (IdentifiableObject) o ).getStartBytePos() < getStartBytePos() ) {
      return -1;
    }
    else if ( ( (IdentifiableObject) o ).getStartBytePos() > getStartBytePos() ) {
      return 1;
    }
    return 0;
  }
}
