/*
 * Takes a set of elements on a surface and sorts the connection lines among their related elements
 * into lines entering the set (source outside, target inside) and lines leaving it (source inside,
 * target outside). The constructor computes both lists once. The query methods then report whether
 * each side has at most one line and return that line when there is exactly one.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.ArrayList;
import java.util.List;

/**
 * represent data structure of a block including its surrounding connection lines
 */
public class BlockStructure{

  private DrawSurface drawSurface;
  private ArrayList<DrawElement> drawElements;
  private ArrayList<ConnectionLine> incomingConnectionLines;
  private ArrayList<ConnectionLine> outgoingConnectionLines;

  public BlockStructure(DrawSurface drawSurface, ArrayList<DrawElement> drawElements){
    this.drawSurface = drawSurface;
    this.drawElements = drawElements;

    // Lines with both ends inside, or both ends outside, the set fall into neither list.
    List<DrawElement> relatedDrawElements = drawSurface.getRelatedDrawElements(drawElements);

    this.incomingConnectionLines = this.getPossibleIncomingConnectionLines(relatedDrawElements);
    this.outgoingConnectionLines = this.getPossibleOutgoingConnectionLines(relatedDrawElements);
  }

  /**
   * checks if the structure has valid connections to its surroundings
   * valid means: a valid incoming / outgoing connectionLine exists OR no connectionLine exists
   */
  public boolean valid(){
    // Zero lines on a side also counts as valid, so this can be true while the getters return
    // null.
    return (incomingConnectionLines.size() <= 1 && outgoingConnectionLines.size() <= 1);
  }

  /**
   * checks if structure has one valid incoming connectionLine
   */
  public boolean hasValidIncomingConnectionLine(){
    return (incomingConnectionLines.size() == 1);
  }

  public ConnectionLine getIncomingConnectionLine(){
    // Null both when there are no incoming lines and when there are two or more.
    return (hasValidIncomingConnectionLine()) ? incomingConnectionLines.get(0) : null;
  }

  public boolean hasValidOutgoingConnectionLine(){
    return (outgoingConnectionLines.size() == 1);
  }

  public ConnectionLine getOutgoingConnectionLine(){
    return (hasValidOutgoingConnectionLine()) ? outgoingConnectionLines.get(0) : null;
  }

  private ArrayList<ConnectionLine> getPossibleIncomingConnectionLines(List<DrawElement> relatedDrawElements){
    ArrayList<ConnectionLine> result = new ArrayList<ConnectionLine>();
    // A null related list yields an empty list, so that side counts as valid with no line.
    if (relatedDrawElements != null){
      for (DrawElement drawElement : relatedDrawElements){
        if (drawElement instanceof ConnectionLine){
          ConnectionLine cl = (ConnectionLine)drawElement;
          // Membership uses List.contains and therefore equals; each check scans the whole element
          // set.
          if ( !drawElements.contains(cl.getSource()) && drawElements.contains(cl.getTarget()) ){
            result.add(cl);
          }
        }
      }
    }
    return result;
  }

  private ArrayList<ConnectionLine> getPossibleOutgoingConnectionLines(List<DrawElement> relatedDrawElements){
    ArrayList<ConnectionLine> result = new ArrayList<ConnectionLine>();
    if (relatedDrawElements != null){
      for (DrawElement drawElement : relatedDrawElements){
        if (drawElement instanceof ConnectionLine){
          ConnectionLine cl = (ConnectionLine)drawElement;
          // Mirror of the incoming test: the source is inside the set and the target is outside.
          if (drawElements.contains(cl.getSource()) && !drawElements.contains(cl.getTarget()) ){
            result.add(cl);
          }
        }
      }
    }
    return result;
  }
}
