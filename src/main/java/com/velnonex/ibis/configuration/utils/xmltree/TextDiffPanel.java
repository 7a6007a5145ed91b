/*
 * Shows two text documents side by side in docked tool windows inside a dialog. setDocuments
 * creates a left and a right tool window, each holding an XmlPanel switched to its text view.
 * showDialog then makes this manager the centre of an info dialog sized from the screen dimensions
 * captured when the panel was constructed. Either document may be null, and that side is then not
 * added.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.frame.AbstractInfoFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowType;

public class TextDiffPanel extends ISToolWindowManager implements
    Destructible {

   /*                                                                       */
   /* Tracer                                                                */
   /*                                                                       */

   private final static IBISTracer TRACER = IBISTracer
         .getTracer(TextDiffPanel.class);

   /*                                                                       */
   /* Members                                                               */
   /*                                                                       */

   private final Dimension screen = getToolkit().getScreenSize();

   /**
    * Constructor
    */
   public TextDiffPanel() {
      super("XmlDiffPanel");
   }

   /*                                                                       */
   /* private                                                               */
   /*                                                                       */

   private JPanel createInputPanel(Object doc) {
      // outer panel

      JPanel panel = new JPanel(new BorderLayout());
      // Each side gets its own new XmlPanel, switched to the text editor and the text view before
      // its content is set.
      final XmlPanel xmlpane = new XmlPanel();
      xmlpane.defaultTextEditor();
      xmlpane.setView("text");
      // The document must be a String; any other type fails this cast with ClassCastException.
      xmlpane.setText((String) doc);

      panel.add(xmlpane);

      return panel;
   }

   /*                                                                       */
   /* public                                                                */
   /*                                                                       */

   public boolean setDocuments(Object master, Object second) {
      TRACER.info("start diff..");
      ToolWindow tw;
      if (master != null) {
         tw = addToolWindow("XmlPanelDiffMaster", null,
               createInputPanel(master), ToolWindowAnchor.LEFT);

         DockedTypeDescriptor dock = (DockedTypeDescriptor) tw
               .getTypeDescriptor(ToolWindowType.DOCKED);
         // Each side docks at a third of the screen width; on a 1920 pixel wide screen that is 640
         // pixels per side, while the dialog itself is 1344 pixels wide.
         dock.setDockLength(screen.width / 3);
         tw.setVisible(true);
      }
      if (second != null) {
         tw = addToolWindow("XmlPanelDiffSecond", null,
               createInputPanel(second), ToolWindowAnchor.RIGHT);

         DockedTypeDescriptor dock = (DockedTypeDescriptor) tw
               .getTypeDescriptor(ToolWindowType.DOCKED);
         dock.setDockLength(screen.width / 3);
         tw.setVisible(true);
      }
      // Returns true in every case, including when both documents are null.
      return true;
   }

   /**
    * Dialog / Handlers
   */

   public void showDialog() {
      showDialog(null);
   }

   public void showDialog(Component parent) {
      // A null parent falls back to BasePanel.myIBISConfigurationSuite as the owner.
      final AbstractInfoFrame myDialog = new AbstractInfoFrame(
            ((parent == null) ? BasePanel.myIBISConfigurationSuite : parent),
            true) {

         {
            // The instance initializer lays out the content as soon as the anonymous frame is
            // constructed, before the caller sets the title, location and size.
            buildDialog();
         }

         @Override
         protected String getDialogTitle() {
            return BasePanel.getLangString("XmlPanelDiffTitle");
         }

         @Override
         protected String getDialogDescription() {
            return BasePanel.getLangString("XmlPanelDiffDescription");
         }

         @Override
         protected JComponent createInputPane() {
            // This panel, with its docked tool windows, fills the centre of the dialog and also
            // receives first focus.
            return TextDiffPanel.this;
         }

         @Override
         protected JComponent getFirstFocusComponent() {
            return TextDiffPanel.this;
         }

         @Override
         protected void buildDialog() {
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(createTitlePane(), BorderLayout.NORTH);
            getContentPane().add(createInputPane(), BorderLayout.CENTER);
            getContentPane().add(createButtonPane(), BorderLayout.SOUTH);
            // The window's close control does not hide or dispose the frame by itself.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
         }

         @Override
         public String getComponentName() {
            return "XmlDiff";
         }
      };
      myDialog.setDialogTitle(BasePanel.getLangString("XmlPanelDiffTitle"));
      // Example: on a 1920x1080 screen the dialog starts at (288, 30) and is 1344 by 1020 pixels,
      // which leaves 30 pixels at the top and at the bottom.
      myDialog.setLocation(new Point((int) (screen.width * 0.15), 30));
      myDialog.setSize(new Dimension((int) (screen.width * 0.7),
            screen.height - 60));
      myDialog.setVisible(true);
   }

   /**
    * @see com.velnonex.ibis.configuration.utils.Destructible#destruct()
    */
   public void destruct() {
      // Cleanup is delegated to Destructor, which receives this whole panel.
      Destructor.destruct(this);
   }
}
