package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;

/**
 * A button specifically designed to be added to a toolbar.
 *
 */
public class ToolbarButton extends IBISJButton {
   /**
    * The listener is added by init(), which runs in the constructor body after field initializers.
    */
   private final transient MouseAdapter mouseAdapter = new MouseHandler();
   /**
    * A backup of the background color, restored when the button is normalized.
    */
   private Color backgroundColor;

   /**
    * Creates a button using the given icon.
    *
    * @param icon the icon for the button.
    */
   public ToolbarButton(final Icon icon) {
      super(icon);

      init();
      // Pressed and rollover show the same icon, so hover feedback comes only from the border.
      setPressedIcon(icon);
      setRolloverIcon(icon);
   }

   public ToolbarButton(final String text) {
      super(text);
      init();
   }
   /**
    * Creates a button using the given icon with tooltip.
    *
    * @param action The action which represents this button.
    * @param icon The icon for the button.
    */
   public ToolbarButton(final AbstractToolsetAction action, final Icon icon) {
      this(action, icon, icon);
   }

   /**
    * Creates a button using the given icon for normal and selected state with tooltip.
    *
    * @param action The action which represents this button.
    * @param icon The normal icon for the button.
    * @param selectionIcon The selected icon for the button.
    */
   public ToolbarButton(final AbstractToolsetAction action, final Icon icon, final Icon selectionIcon) {
      // An empty tooltip keeps the tooltip set by the action.
      this(action, "", icon, selectionIcon);
   }

   /**
    * Creates a button using the given icon for normal and selected state with custom tooltip.
    *
    * @param action The action which represents this button.
    * @param tooltipText The text to show on tooltip hovering. Will override action-set tooltip.
    * @param icon The normal icon for the button.
    * @param selectionIcon The selected icon for the button.
    */
   public ToolbarButton(final AbstractToolsetAction action, final String tooltipText,
           final Icon icon, final Icon selectionIcon) {
      super(action);

      // Only a non-empty text overrides the action's tooltip.
      if (tooltipText != null && !tooltipText.isEmpty()) {
         setToolTipText(tooltipText);
      }
      init();
      updateIcon(icon, selectionIcon);
   }

   public MouseListener getMouseAdapter() {
      return mouseAdapter;
   }

   private void init() {
      // The border stays hidden until the mouse enters, and the button is transparent so the
      // toolbar shows through.
      setBorderPainted(false);
      setOpaque(false);
      addMouseListener(getMouseAdapter());
   }


   /**
    * Set icon and selected icon
    *
    * @param icon The normal icon for the button.
    * @param selectionIcon The selected icon for the button.
    */
   protected void updateIcon(final Icon icon, final Icon selectionIcon) {
        setIcon(icon);
        setSelectedIcon(selectionIcon);
        setPressedIcon(selectionIcon);
        setRolloverIcon(selectionIcon);
    }

   /**
    * Sets the button state to normal ("default").
    */
   protected void normalize() {
      // This calls super directly so restoring the color does not overwrite the backup.
      super.setBackground(backgroundColor);
      final boolean paintBorder = false;
      super.setBorderPainted(paintBorder);
   }

   /**
    * Frames/outlines/shadows this button to indicate a change of state.
    */
   protected void highlight() {
      super.setBorderPainted(true);
   }

   //==========================
   // Inner Classes
   //==========================
   /**
    * Private Inner Class to handle the mouse events and change this button's
    * state accordingly.
    */
   private class MouseHandler extends MouseAdapter {
      @Override
    public void mouseEntered(final MouseEvent event) {
         // A disabled button is not highlighted, but leaving it always normalizes it.
         if (isEnabled()) {
            highlight();
         }
      }

      @Override
    public void mouseExited(final MouseEvent event) {
         normalize();
      }
   }

   //=======================
   //Hackz
   //=======================
   private void setBackgroundFromDelta() {
      // backup the background currently in effect
      backgroundColor = super.getBackground();
   }

   /**
    * Resets the UI delegate and afterwards backs up the resulting
    * <code>background</code>-property.
    */
   @Override
   public void updateUI() {
      // The UI delegate must be reset first so the backup holds the new look's background.
      super.updateUI();

      setBackgroundFromDelta();
   }

   /**
    * Sets the background color of this component.
    *
    * @param aColor the color to become this component's
    *		 color; if this parameter is null, then this
    *		 component will inherit the background color of
    *		 its parent
    */
   @Override
   public void setBackground(final Color aColor) {
      // With null, the backup holds the color inherited at this moment.
      super.setBackground(aColor);

      setBackgroundFromDelta();
   }
}
