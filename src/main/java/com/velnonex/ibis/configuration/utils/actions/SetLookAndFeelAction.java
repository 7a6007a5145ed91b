package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Stores the chosen look and feel class in the workspace option, requests a toolset restart, then
 * tries to apply it to the running toolset.
 */
public class SetLookAndFeelAction extends AbstractToolsetAction {

   public static final String METAL_LAF = "MetalLAF";
   public static final String METAL_LAF_CLASS = "javax.swing.plaf.metal.MetalLookAndFeel";
   public static final String SYSTEM_LAF = "SystemLAF";
   public static final String CROSS_PLATFORM_LAF = "CrossPlatformLAF";

   /** Map look and feel name to look and feel class name. */
   private final Map<String, String> lafMap = Map.of(
      METAL_LAF, METAL_LAF_CLASS,
      SYSTEM_LAF, UIManager.getSystemLookAndFeelClassName(),
      CROSS_PLATFORM_LAF, UIManager.getCrossPlatformLookAndFeelClassName()
   );

   private final String lookAndFeelName;

   public SetLookAndFeelAction(String lookAndFeelName) {
      // The look and feel name, such as "MetalLAF", is the language key for the display name.
      super(BasePanel.getLangString(lookAndFeelName));
      this.lookAndFeelName = lookAndFeelName;
   }

   /**
    * Gets whether the current look and feel is the metal look and feel.
    *
    * @return {@code true} if the current look and feel is the metal look and feel.
    * @see #isSystemLookAndFeel()
    * @see #isCrossPlatformLookAndFeel()
    */
   public static boolean isMetalLookAndFeel() {
      // Compares exact canonical class names, so a subclass of the Metal look and feel does not
      // count as Metal.
      String lafClassName = UIManager.getLookAndFeel().getClass().getCanonicalName();
      return METAL_LAF_CLASS.equals(lafClassName);
   }

   /**
    * Gets whether the current look and feel is the system look and feel.
    *
    * @return {@code true} if the current look and feel is the system look and feel
    * @see #isMetalLookAndFeel()
    * @see #isCrossPlatformLookAndFeel()
    */
   public static boolean isSystemLookAndFeel() {
      String lafClassName = UIManager.getLookAndFeel().getClass().getCanonicalName();
      return UIManager.getSystemLookAndFeelClassName().equals(lafClassName);
   }

   /**
    * Gets whether the current look and feel is the cross-platform look and feel.
    *
    * @return {@code true} if the current look and feel is the cross-platform look and feel
    */
   public static boolean isCrossPlatformLookAndFeel() {
      String lafClassName = UIManager.getLookAndFeel().getClass().getCanonicalName();
      return UIManager.getCrossPlatformLookAndFeelClassName().equals(lafClassName);
   }

   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      String lookAndFeelClassName = lafMap.getOrDefault(lookAndFeelName, CROSS_PLATFORM_LAF);
      // The option is saved before the look and feel is applied, so it keeps the new value even if
      // applying fails below.
      WorkSpace.getProperty(SystemUserOptions.LookAndFeel).setValue(lookAndFeelClassName);

      ObservationManager.notifySync("TOOLSET_RESTART");
      // set new look and feel in Toolset
      try {
         JComponent.setDefaultLocale(Locale.getDefault());
         // If this fails, the running toolset keeps its current look and feel.
         UIManager.setLookAndFeel(lookAndFeelClassName);
      } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
         // nothing
      }
   }

}
