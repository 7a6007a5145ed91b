/*
 * Empty border with fixed insets that, when its component has a parent, fills the inset bands with
 * a background colour so the margin matches the surroundings. The colour is the TableLayoutPanel
 * parent's per-component background when it gives one, otherwise the background of the nearest
 * opaque ancestor.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

public class XulEmptyBorder extends EmptyBorder
{

  public XulEmptyBorder(int pSize)
  {
    super(pSize, pSize, pSize, pSize);
  }

  public XulEmptyBorder(Insets pInsets)
  {
    super(pInsets);
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Container myComp = c.getParent();
    Graphics2D myGraphics = (Graphics2D) g;
    if (myComp != null) {
      Insets myInsets = getBorderInsets();

      Color myBgColor = null;
      g.setPaintMode();
      if(myComp instanceof TableLayoutPanel){
        TableLayoutPanel tableLayout = (TableLayoutPanel)myComp;
        myBgColor = tableLayout.getBackgroundFor(c);
        if(myBgColor == null){
          myBgColor = getHighestBackground(myComp);
        }
      }else{
        myBgColor = getHighestBackground(myComp);
      }
      
      myGraphics.setColor(myBgColor);
      myGraphics.fillRect(1, 1, width - 1, myInsets.top - 1);
      myGraphics.fillRect(1, 1, myInsets.left - 1, height - 1);
      myGraphics.fillRect(width - myInsets.right+2, 1, myInsets.right - 1, height);
      myGraphics.fillRect(1, height - myInsets.bottom+2, width, myInsets.bottom - 1);
    }
  }

  /**
   * Walks up from c until an opaque container or the root is reached; the root's background is
   * returned even if the root is not opaque.
   */
  private Color getHighestBackground(Container c){
    while(!c.isOpaque() && c.getParent() != null){
      c = c.getParent();
    }
    return c.getBackground();
  }
  
}
