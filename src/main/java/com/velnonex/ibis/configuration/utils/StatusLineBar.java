package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * An abstract status line bar, which can be overwritten and customized.
 */
public abstract class StatusLineBar extends IBISJToolBar
{
   protected Border separatorBorder = BorderFactory.createEmptyBorder(0, 4, 0, 0);
   /**
    * The line colour is the bar's background with its brightness changed by -30.
    */
   protected Border panelBorder = BorderFactory.createLineBorder(GfxUtil.changeBrightness(getBackground(), -30));
   /**
    * A 4 px empty gap on the left, outside the line border.
    */
   protected Border specialPanelBorder = BorderFactory.createCompoundBorder(separatorBorder, panelBorder);

   /**
    * Ctor. Some basic setup is done here.
    */
   public StatusLineBar()
   {
      super();
      // appendInfoToStatusLineBar runs from this constructor. At that point a subclass's own field
      // initializers have not run yet, so the override must not depend on them.
      setFloatable(false);
      buildGUI();
   }

   /**
    * Builds the GUI for the status line bar.
    */
   private void buildGUI()
   {
      // Starts from an empty bar, so the bar holds only what appendInfoToStatusLineBar adds.
      removeAll();
      appendInfoToStatusLineBar();
   }

   /**
    * Overwrite this method for appending your custom information to this status line bar.
    */
   protected abstract void appendInfoToStatusLineBar();

   /**
    * An info panel, which is usually displayed inside of a {@link StatusLineBar}.
    */
   public static abstract class Info extends IBISJPanel
   {
      protected IBISJLabel label;
      protected IBISJLabel value;

      /**
       * Ctor.
       */
      public Info()
      {
         super(new FlowLayout(FlowLayout.LEFT, 0, 0));
         label = new IBISJLabel("");
         label.setFont(getSmallerFont());

         value = new IBISJLabel("");
         value.setFont(getSmallerFont());

         add(label);
         add(value);
         // Called from this constructor, before a subclass's field initializers have run. Both
         // labels already exist at this point.
         setValue("");
      }

      /**
       * Returns a font smaller than the default font.
       * 
       * @return font with smaller size.
       */
      private Font getSmallerFont()
      {
         // A new FontManager is created on each call; the label and the value both get this
         // reduced font.
         return new FontManager().getSmallerFont(2);
      }

      /**
       * Sets this status bar panels information to the given value.
       * 
       * @param aValue
       *           the info string to display
       */
      protected abstract void setValue(String aValue);
   }
}
