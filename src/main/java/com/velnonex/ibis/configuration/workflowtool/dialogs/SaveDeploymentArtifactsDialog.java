/*
 * Lists deployment results as rows, each with a read-only server URL and a download button, and
 * saves the matching artifact to a local zip file the user picks. serverResultArtifacts is read as
 * consecutive pairs of artifact content then server URL. createInputPane builds one row per pair,
 * and each button passes its own pair to saveToLocalFile. That method suggests a name built from
 * the URL's host, port and a timestamp, then encodes the artifact string with the server encoding,
 * passes the bytes through Encoder.decode and writes the result. Write failures are reported
 * through InstantMessagingDialog, not thrown.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SaveDeploymentArtifactsDialog extends AbstractInfoDialog
{

   /**
    * The timestamp is fixed when the dialog is constructed, in the form yyyyMMdd_HHmmss, so every
    * name suggested by one dialog carries the same stamp.
    */
   private final String formattedDeploymentDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
   /**
    * Even indexes hold artifact content, and each odd index holds the server URL for the entry
    * before it.
    */
   private Vector<String> serverResultArtifacts;

   public SaveDeploymentArtifactsDialog(Component owner, Vector<String> serverResultArtifacts)
   {
      super(owner);
      this.serverResultArtifacts = serverResultArtifacts;
      buildDialog();
   }

   @Override
   protected String getDialogTitle()
   {
      return getLangString("SaveDeploymentArtifact.DialogTitle");
   }

   @Override
   protected String getDialogDescription()
   {
      return getLangString("SaveDeploymentArtifact.DialogDescription");
   }

   @Override
   protected JComponent createInputPane()
   {
      // Main container
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      DialogGroupPanel urlPanel = new DialogGroupPanel(getLangString("SaveDeploymentArtifact.ServerURLColumnTitle"));
      // The loop steps by two and stops before the last element. A list of five builds rows from
      // pairs (0,1) and (2,3) and leaves element 4 unused. An empty or one-element list builds no
      // rows.
      for (int i = 0; i < (serverResultArtifacts.size() - 1); i = i + 2)
      {
         // URL panel
         JLabel label = new JLabel(getLangString("SaveDeploymentArtifact.URL") + ":");
         final String deploymentServerURL = serverResultArtifacts.get(i + 1);
         final String deploymentArtifact = serverResultArtifacts.get(i);

         IBISJTextField deploymentServerURLField =
               IBISComponentFactory.createTextField(deploymentServerURL)
                     .withName("DeploymentServerURL" + i);
         deploymentServerURLField.setEditable(false);
         IBISJButton saveButton =
               IBISComponentFactory.createButton(getLangString("SaveDeploymentArtifact.DownloadButtonTitle"))
                     .withName("DownloadArtifact" + i);
         saveButton.setMargin(new Insets(0, 2, 0, 2));
         saveButton.addActionListener(new ActionListener()
         {

            @Override
            public void actionPerformed(ActionEvent e)
            {
               // The final locals captured above tie each button to its own pair.
               saveToLocalFile(deploymentServerURL, deploymentArtifact);
            }
         });
         JPanel buttonPanel = new JPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX));
         buttonPanel.add(deploymentServerURLField);
         buttonPanel.add(saveButton);
         urlPanel.addAsRow(label, buttonPanel);
      }
      panel.add(urlPanel, BorderLayout.CENTER);
      return panel;
   }

   private void saveToLocalFile(String deploymentArtifactURL, String deploymentArtifact)
   {
      String deploymentArtifactFilename = getZipFilenameForArtifact(deploymentArtifactURL);
      IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SaveDeploymentArtifact.SaveDialogTitle"));
      fileChooser.setFileFilter(new ZipFileFilter());
      // Pre-fills the chooser with the suggested name inside the chooser's current directory.
      fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory() + File.separator
            + deploymentArtifactFilename));
      int returnValue = fileChooser.showSaveDialog(this);
      if (returnValue == JFileChooser.APPROVE_OPTION)
      {
         File deploymentArtifactFile = fileChooser.getSelectedFile();
         if (deploymentArtifactFile != null)
         {
            String deploymentArtifactFilePath = deploymentArtifactFile.getAbsolutePath();
            try
            {
               // The artifact string is turned into bytes in the server encoding and then passed
               // through Encoder.decode. The decoded bytes are written, not the string itself.
               ByteArrayInputStream bytes =
                     new ByteArrayInputStream(deploymentArtifact.getBytes(ServerConfiguration.getServerEncoding()));
               IBISFileHandler.writeBytesToFile(deploymentArtifactFilePath, Encoder.decode(bytes));
            }
            catch (IOException ex)
            {
               // The failure is reported with the target path and is not rethrown, so the dialog
               // stays open.
               InstantMessagingDialog.addToolsetException("Could not write the deployment artifact file to: "
                     + deploymentArtifactFilePath, ex);
            }
         }
      }

   }

   private String getZipFilenameForArtifact(String deploymentArtifactUrlString)
   {
      // For example, a URL with host build01 and port 8080 gives
      // "DeploymentArtifact_build01_8080_" followed by the timestamp and ".zip". Two artifacts
      // from the same host and port get the same suggested name.
      return "DeploymentArtifact_" + getArtifactName(deploymentArtifactUrlString) + formattedDeploymentDateTime + ".zip";
   }

   private String getArtifactName(String deploymentArtifactUrlString)
   {
      try
      {
         URL serverURL = new URL(deploymentArtifactUrlString);
         // URL.getPort returns -1 when the URL names no port, so such a URL yields "host_-1_".
         return serverURL.getHost() + "_" + String.valueOf(serverURL.getPort()) + "_";
      }
      catch (MalformedURLException e)
      {
         // A malformed URL still yields a usable name, "DeploymentArtifact_" plus the timestamp,
         // just without host and port.
         return "";
      }
   }

   @Override
   public String getComponentName()
   {
      return "SaveDeploymentArtifacts";
   }
}
