/*
 * Saves and restores a window's position and size through a BoundsProperty kept in the WorkSpace.
 * The plain getters read the stored bounds and return null when they are unusable, the overloads
 * with defaults replace null by caller values, setTo applies the bounds to a frame or dialog, and
 * keep or keepFrom write current bounds back. The property passed to the constructor is the one
 * handed to WorkSpace for reading and storing.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.property.type.BoundsProperty;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DialogBounds
{
  private BoundsProperty dialogBoundsProperty;

  public DialogBounds(final BoundsProperty dialogBoundsProperty)
  {
    this.dialogBoundsProperty = dialogBoundsProperty;
  }
  
  public Point getLocation(int defaultX, int defaultY)
  {
    Point location = getLocation();
    return (location == null) ? new Point(defaultX, defaultY) : location;
  }
  
  public Point getLocation()
  {
    if(dialogBoundsProperty != null)
    {
      final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // The stored corner is used only if it lies on the default screen with more than 5 pixels to
      // spare: on 1920x1080, x must be 0 to 1914 and y 0 to 1074, otherwise null is returned.
      final BoundsProperty boundsProperty = (BoundsProperty)WorkSpace.getProperty(dialogBoundsProperty);
      int x = boundsProperty.getX();
      int y = boundsProperty.getY();
      if(x >= 0 && x < screenSize.width - 5 && y >= 0 && y < screenSize.height - 5)
        return new Point(x, y);
    }

    return null;
  }

  public Dimension getSize(int defaultWidth, int defaultHeight)
  {
    Dimension s = getSize();
    return (s == null) ? new Dimension(defaultWidth, defaultHeight) : s;
  }
  
  public Dimension getSize()
  {
    if(dialogBoundsProperty != null)
    {
      final BoundsProperty boundsProperty = (BoundsProperty)WorkSpace.getProperty(dialogBoundsProperty);
      int width = boundsProperty.getWidth();
      int height = boundsProperty.getHeight();
      // Zero is accepted; a negative width or height gives null, and setTo then leaves the window
      // size untouched.
      if(width >= 0 && height >= 0)
        return new Dimension(width, height);
    }
    
    return null;
  }

  public void setTo(JFrame frame)
  {
    // Size is applied before location so that setLocationRelativeTo centers the window using its
    // restored size.
    Dimension lastSize = getSize();
    if(lastSize != null)
    {
      frame.setSize(lastSize);
    }
    
    Point lastLocation = getLocation();
    if(lastLocation != null)
    {
      frame.setLocation(lastLocation);
    }
    else
    {
      // Without a usable saved location the window is centered on its parent, or on the main suite
      // window when it has none.
      final Container dialogParent = frame.getParent();
      frame.setLocationRelativeTo(dialogParent != null ? dialogParent : BasePanel.myIBISConfigurationSuite);
    }
    
  }

  public void setTo(JDialog dialog)
  {
    Dimension lastSize = getSize();
    if(lastSize != null)
    {
      dialog.setSize(lastSize);
    }
    
    Point lastLocation = getLocation();
    if(lastLocation != null)
    {
      dialog.setLocation(lastLocation);
    }
    else
    {
      final Container dialogParent = dialog.getParent();
      dialog.setLocationRelativeTo(dialogParent != null ? dialogParent : BasePanel.myIBISConfigurationSuite);
    }
    
  }
  
  /**
   * Reads the component's current location and size; a null component stores nothing.
   */
  public void keepFrom(final Component dialog)
  {
    if(dialog != null)
      keep(dialog.getLocation(), dialog.getSize());
  }
  
  public void keep(Point location, Dimension size)
  {
    // Nothing is stored unless both location and size are present.
    if(location != null && size != null)
    {
      WorkSpace.setProperty(dialogBoundsProperty,  new Rectangle(location, size));
    }
  }
  
}
