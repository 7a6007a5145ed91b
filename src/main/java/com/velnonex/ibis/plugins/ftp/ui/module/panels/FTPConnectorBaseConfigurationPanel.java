/*
 * Builds the wizard panel for an FTP connector's base settings: the server URL with FTP, FTPS or
 * SFTP protocol, connect mode, transfer type, server locale and encoding, an optional speed limit,
 * and SFTP session reuse. The constructor creates, wires and lays out the controls. loadSettings
 * copies handler properties into the controls, validateSettings requires a server name, and
 * saveSettings writes the controls back under the same keys. A protocol change in the URL panel
 * first enables, disables, shows or hides the controls that apply to that protocol. It then
 * forwards the same event to every listener in the shared listeners list.
 */
package com.velnonex.ibis.plugins.ftp.ui.module.panels;

import com.velnonex.ibis.configuration.module.wizard.DimensionUtil;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.panels.URLPanel;
import com.velnonex.ibis.configuration.ui.panels.protocols.FTPProtocol;
import com.velnonex.ibis.configuration.ui.panels.protocols.FTPSProtocol;
import com.velnonex.ibis.configuration.ui.panels.protocols.Protocol;
import com.velnonex.ibis.configuration.ui.panels.protocols.SFTPProtocol;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class FTPConnectorBaseConfigurationPanel extends FTPAbstractDialogGroupPanel {

   private static final IBISTracer Tracer = IBISTracer.getTracer(FTPConnectorBaseConfigurationPanel.class);
   /** URL panel. */
   private final URLPanel urlPanel;

   /**
    * Listeners that are re-run after each protocol change, in the order they were added. It holds
    * the three visibility checks from showHideAutoPassiveIPSubstitution and any listener passed to
    * addProtocolListener.
    */
   private final List<ItemListener> listeners = new ArrayList<>();

   private final IBISJRadioButton passive;
   private final IBISJRadioButton active;
   private final IBISJComboBox<String> encoding;
   private final IBISJRadioButton auto;
   private final IBISJRadioButton ascii;
   private final IBISJRadioButton binary;
   /**
    * Raw-typed combo box. It is filled in the constructor with the toString form of five Locale
    * constants. Its selected string is saved as the Locale property.
    */
   private final IBISJComboBox localeBox;
   private IBISJCheckBox enableDisableSpeed;
   private IBISJCheckBox ckbAutoPassiveIPSubstitution;
   private IBISJSpinner speedSpinner;

   /**
    * Different protocols to use.
    */
   private final FTPProtocol ftpProtocol = new FTPProtocol();
   /**
    * The protocol objects are kept as fields so that loadSettings can select one of them by
    * instance and setFTPSDefaultPort can change the FTPS one.
    */
   private final FTPSProtocol ftpsProtocol = new FTPSProtocol();
   private final SFTPProtocol sftpProtocol = new SFTPProtocol();

   /**
    * Check box for the reuse of SFTP sessions
    */
   private final IBISJCheckBox reuseSessionBox;
   /**
    * Spinner to define of reuseable sftp sessions
    */
   private  IBISJSpinner reuseSessionPoolSizeSpinner;

   /**
    * Constructor for empty properties.
    */
   public FTPConnectorBaseConfigurationPanel() {

      super("FTPConnectorBaseConfig");

      this.urlPanel = new URLPanel();
      this.urlPanel.setMandatory(true);

      // The URL panel offers the protocols in this list order: FTP, FTPS, SFTP.
      List<Protocol> protocols = new ArrayList<>();
      protocols.add(this.ftpProtocol);
      protocols.add(this.ftpsProtocol);
      protocols.add(this.sftpProtocol);
      this.urlPanel.setProtocols(protocols);

      // Runs on each protocol selection change. The FTPS branch and the else branch set the same
      // four controls, so after that block the connect mode buttons and the locale box are enabled
      // for every protocol. The SFTP block then decides the rest.
      this.urlPanel.addProtocolListener(new ItemListener() {
         @Override
         public void itemStateChanged(final ItemEvent e) {
            FTPConnectorBaseConfigurationPanel.this.passive.setEnabled(false);
            FTPConnectorBaseConfigurationPanel.this.active.setEnabled(false);
            FTPConnectorBaseConfigurationPanel.this.auto.setEnabled(false);
            FTPConnectorBaseConfigurationPanel.this.localeBox.setEnabled(false);
            if (isFTPSProtocolSelected()) {
               FTPConnectorBaseConfigurationPanel.this.passive.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.active.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.auto.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.localeBox.setEnabled(true);
            } else {
               FTPConnectorBaseConfigurationPanel.this.passive.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.active.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.auto.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.localeBox.setEnabled(true);
            }

            // SFTP has no connect mode, transfer type or passive IP substitution here. It disables
            // the connect mode and transfer buttons, hides the substitution check box and shows
            // the session reuse controls. Any other protocol reverses all of that.
            if (isSFTPProtocolSelected()) {
               FTPConnectorBaseConfigurationPanel.this.ckbAutoPassiveIPSubstitution.setVisible(false);
               FTPConnectorBaseConfigurationPanel.this.passive.setEnabled(false);
               FTPConnectorBaseConfigurationPanel.this.active.setEnabled(false);
               FTPConnectorBaseConfigurationPanel.this.auto.setEnabled(false);
               FTPConnectorBaseConfigurationPanel.this.ascii.setEnabled(false);
               FTPConnectorBaseConfigurationPanel.this.binary.setEnabled(false);
               FTPConnectorBaseConfigurationPanel.this.reuseSessionBox.setVisible(true);
               FTPConnectorBaseConfigurationPanel.this.reuseSessionPoolSizeSpinner.setVisible(true);
            } else {
               FTPConnectorBaseConfigurationPanel.this.ckbAutoPassiveIPSubstitution.setVisible(true);
               FTPConnectorBaseConfigurationPanel.this.passive.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.active.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.auto.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.ascii.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.binary.setEnabled(true);
               FTPConnectorBaseConfigurationPanel.this.reuseSessionBox.setVisible(false);
               FTPConnectorBaseConfigurationPanel.this.reuseSessionPoolSizeSpinner.setVisible(false);
            }

            // The forwarded listeners run after the visibility set above. For a non-SFTP protocol
            // the substitution box was just made visible, but the showHide listeners in this list
            // hide it again when Active is the selected mode.
            for(ItemListener listener : FTPConnectorBaseConfigurationPanel.this.listeners) {
               listener.itemStateChanged(e);
            }
         }
      });

      this.passive = IBISComponentFactory.createRadioButton(
            FTPConnectorClient.getLangString("FtpConnectorDialogPassiveButton"))
            .withName("Passive");
      this.active = IBISComponentFactory.createRadioButton(
            FTPConnectorClient.getLangString("FtpConnectorDialogActiveButton"))
            .withName("Active");
      this.auto = IBISComponentFactory.createRadioButton(
            FTPConnectorClient.getLangString("FtpConnectorDialogAutomaticButton"))
            .withName("Auto");
      // Auto is the default connect mode and Binary the default transfer type. Each pair or triple
      // is grouped, so exactly one button in the group is selected.
      this.auto.setSelected(true);
      ComponentUtils.group(this.passive, this.active, this.auto);

      // A new listener is created for each button, and each call also adds that listener to
      // listeners. Item events fire on both select and deselect. Each listener reads the current
      // selection rather than the event, so it gives the same result for either event.
      this.passive.addItemListener(showHideAutoPassiveIPSubstitution());
      this.active.addItemListener(showHideAutoPassiveIPSubstitution());
      this.auto.addItemListener(showHideAutoPassiveIPSubstitution());

      this.ckbAutoPassiveIPSubstitution = IBISComponentFactory.createCheckBox(getLangString("FtpConnectorDialogAutoPassiveIPSubstitution"),
            true).withName("FtpConnectorDialogAutoPassiveIPSubstitution");

      this.binary = IBISComponentFactory.createRadioButton(
            FTPConnectorClient.getLangString("FtpConnectorDialogBinaryButton"))
            .withName("Binary");
      this.binary.setSelected(true);
      this.ascii = IBISComponentFactory.createRadioButton(
            FTPConnectorClient.getLangString("FtpConnectorDialogAsciiButton"))
            .withName("Ascii");
      ComponentUtils.group(this.binary, this.ascii);

      this.localeBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Locale");
      this.localeBox.addItem(Locale.GERMAN.toString());
      this.localeBox.addItem(Locale.ENGLISH.toString());
      this.localeBox.addItem(Locale.FRENCH.toString());
      this.localeBox.addItem(Locale.ITALIAN.toString());
      this.localeBox.addItem(Locale.CHINESE.toString());
      this.localeBox.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);

      this.encoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("Encoding");
      this.encoding.setSelectedItem("ISO-8859-1");

      this.enableDisableSpeed = IBISComponentFactory.createCheckBox(getLangString("FtpConnectorDialogServerenableSpeed")).withName("EnableDisableSpeed");
      // Speed is in steps of 256 from 256 up to Integer.MAX_VALUE and starts at 256. For example,
      // one step up from 256 gives 512. The spinner starts enabled only if the speed check box is
      // already selected.
      final int MIN_VALUE = 256;
      final int MAX_VALUE = Integer.MAX_VALUE;
      final int STEP_SIZE = 256;
      final SpinnerModel model = new SpinnerNumberModel(256, MIN_VALUE, MAX_VALUE, STEP_SIZE);
      this.speedSpinner = IBISComponentFactory.createSpinner(model).withName("Speed (KB/s)");
      this.speedSpinner.setEnabled(this.enableDisableSpeed.isSelected());

      //Checkbox for using a reuseSession Feature
      this.reuseSessionBox = IBISComponentFactory.createCheckBox(
            FTPConnectorClient.getLangString("FtpConnectorDialogEnableReuseOfSFTPSessions"))
            .withName("reuseSessionBox");
      this.reuseSessionBox.setVisible(false);

      //SpinnerModel for the PoolSize
      SpinnerModel poolModel = new SpinnerNumberModel(5, 1, 100, 1);
      this.reuseSessionPoolSizeSpinner = IBISComponentFactory.createSpinner(poolModel).withName("FtpConnectorDialogSFTPSessionCount");
      this.reuseSessionPoolSizeSpinner.setVisible(false);
      this.reuseSessionPoolSizeSpinner.setEnabled(this.reuseSessionBox.isSelected());

      // Passes whether this change is a selection to ComponentUtils.setEnableComponents.
      // Deselection events also reach this listener.
      this.enableDisableSpeed.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e) {
            // enable/disable for speed dependent field
            ComponentUtils.setEnableComponents(speedSpinner, e.getStateChange() == ItemEvent.SELECTED);
            speedSpinner.setEnabled(true);
         }
      });

      // Reads the check box state directly, so the spinner's enabled state follows the box on
      // every toggle.
      this.reuseSessionBox.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e) {
            // enable/disable for poolSize dependent field
            reuseSessionPoolSizeSpinner.setEnabled(reuseSessionBox.isSelected());
         }
      });

      // Rows appear in the order they are added: host, connect mode, substitution box, transfer
      // type, locale, encoding, speed box, speed, reuse box, pool size.
      addAsRow("FtpConnectorDialogHost", this.urlPanel);
      addAsRow("FtpConnectorDialogConnectMode", new DlgCellFixed(this.passive),
            new DlgCellFixed(this.active), new DlgCellFixed(this.auto));

      addAsRow(this.ckbAutoPassiveIPSubstitution);

      addAsRow("FtpConnectorDialogTransferType", new DlgCellFixed(this.binary),
            new DlgCellFixed(this.ascii));
      addAsRow("FtpConnectorDialogServerLocale", new DlgCellFixed(this.localeBox));
      addAsRow("FtpConnectorDialogServerEncoding", new DlgCellFixed(this.encoding));

      addAsRow(this.enableDisableSpeed);
      addAsRow("FtpConnectorDialogServerSpeed", this.speedSpinner );

      addAsRow(this.reuseSessionBox);
      addAsRow("FtpConnectorDialogSFTPSessionCount", this.reuseSessionPoolSizeSpinner);
   }

   /**
    * @return itemlistener to show hide auto passive ip substitution checkbox
    */
   private ItemListener showHideAutoPassiveIPSubstitution() {
      // Shows the substitution check box only for a non-SFTP protocol with Passive or Auto
      // selected. With Active, or with any mode under SFTP, the box is hidden.
      ItemListener il = new ItemListener() {

         @Override
         public void itemStateChanged(final ItemEvent e) {
            if (!isSFTPProtocolSelected()) {
               if (passive.isSelected() || auto.isSelected()) {
                  ckbAutoPassiveIPSubstitution.setVisible(true);
               } else {
                  ckbAutoPassiveIPSubstitution.setVisible(false);
               }
            } else {
               ckbAutoPassiveIPSubstitution.setVisible(false);
            }
         }
      };

      // Registering here means the same listener also runs after every protocol change, not only
      // on connect mode changes.
      this.listeners.add(il);
      return il;
   }

   /**
    * @return true if the server selected is of the SFTP protocol
    */
   public boolean isSFTPProtocolSelected() {
      // Checks by instance type, so a null selected protocol gives false here and in
      // isFTPSProtocolSelected.
      return this.urlPanel.getSelectedProtocol() instanceof SFTPProtocol;
   }

   /**
    * @return true if the server selected is of the FTPS protocol
    */
   public boolean isFTPSProtocolSelected() {
      return this.urlPanel.getSelectedProtocol() instanceof FTPSProtocol;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void loadSettings(final ModulePropertyHandler handler) {
      if(handler.getProperty("ServerName", "").toUpperCase().startsWith("FTPS") ){
         this.urlPanel.setSelectedProtocol(this.ftpsProtocol);
      }else if(handler.getProperty("ServerName", "").toUpperCase().startsWith("SFTP") ){
         this.urlPanel.setSelectedProtocol(this.sftpProtocol);
      }else{
         this.urlPanel.setSelectedProtocol(this.ftpProtocol);
      }

      try {
         // Host and port are set only when the URI authority splits on ':' into at least two
         // parts. For example, "host:21" gives server "host" and port 21, while an authority
         // without a port changes neither. A missing authority, a bad URI or a non-numeric port is
         // caught and logged, and loading continues with the remaining properties. The host is set
         // before the port is parsed, so a bad port still leaves the host applied.
         URI serverName = new URI(handler.getProperty("ServerName", ""));
         String authorityValue = serverName.getAuthority();
         String[] hostnamePort = authorityValue.split(":");
         if (hostnamePort.length >= 2) {
            String hostname = hostnamePort[0];
            String port = hostnamePort[1];
            this.urlPanel.setServerName(hostname);
            this.urlPanel.setPort(Integer.parseInt(port));
         }
      } catch (Throwable t) {
         // we want to show the panel even if we couldn't read from the
         // properties
         Tracer.warn("loadSettings()", t);
      }

      // Values other than passive or active, including the "automatic" that saveSettings writes,
      // select Auto.
      if (handler.getProperty("ConnectMode", "").equalsIgnoreCase("passive")) {
         this.passive.setSelected(true);
      } else if (handler.getProperty("ConnectMode", "").equalsIgnoreCase("active")) {
         this.active.setSelected(true);
      } else {
         this.auto.setSelected(true);
      }

      // The substitution flag defaults to true when the property is absent.
      this.ckbAutoPassiveIPSubstitution.setSelected(handler.getBoolProperty("IsAutoSubstitution", true));

      if (handler.getProperty("TransferType", "").equalsIgnoreCase("ascii")) {
         this.ascii.setSelected(true);
      } else {
         this.binary.setSelected(true);
      }
      // If reading or selecting the stored locale throws, DEFAULT_LOCALE is selected instead.
      try {
         this.localeBox.setSelectedItem(handler.getProperty("Locale", DEFAULT_LOCALE));
      }
      catch (Exception ex) {
         this.localeBox.setSelectedItem(DEFAULT_LOCALE);
      }
      this.encoding.setSelectedItem(handler.getProperty("ControlEncoding", "ISO-8859-1"));

      // The check box is set before the spinner value, and the speed falls back to 256 when
      // ftp.speed is absent.
      this.enableDisableSpeed.setSelected(handler.getBoolProperty("ftp.speed.enable"));
      this.speedSpinner.setValue(handler.getIntProperty("ftp.speed", 256));

      this.reuseSessionBox.setSelected(handler.getBoolProperty("ReuseSFTPSession"));
      // The pool size is loaded only when reuse is on. Otherwise the spinner keeps its current
      // value, which is 5 on a fresh panel.
      if(this.reuseSessionBox.isSelected()){
         this.reuseSessionPoolSizeSpinner.setValue(handler.getIntProperty("PoolSize", 5));
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void validateSettings(final WizardErrors errors) {
      // Only the server name is checked. The error is attached to the URL panel.
      if (StringUtil.isNotSet(this.urlPanel.getServerName())) {
         errors.addError(FTPConnectorClient.getLangString("FTPServerNameMissing"), this.urlPanel);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void saveSettings(final ModulePropertyHandler handler) {
            // Every property is written regardless of the protocol or of which controls are hidden
            // or disabled, so speed and PoolSize are saved even when their check boxes are off.
            // ConnectMode gets "automatic" for Auto, which loadSettings reads back as Auto through
            // its fallback branch.
            handler.setProperty("ServerName", this.urlPanel.getSelectedURL());

            if (this.passive.isSelected()) {
               handler.setProperty("ConnectMode", "passive");
            } else if (this.active.isSelected()) {
               handler.setProperty("ConnectMode", "active");
            } else {
               handler.setProperty("ConnectMode", "automatic");
            }

            if (this.ascii.isSelected()) {
               handler.setProperty("TransferType", "ascii");
            } else {
               handler.setProperty("TransferType", "binary");
            }

            handler.setProperty("Locale", this.localeBox.getSelectedItemString());
            handler.setProperty("ControlEncoding", this.encoding.getSelectedItemString());
            handler.setProperty("ftp.speed.enable", this.enableDisableSpeed.isSelected());
            handler.setProperty("ftp.speed", getNetworkSpeed());
            handler.setProperty("IsAutoSubstitution", this.ckbAutoPassiveIPSubstitution.isSelected());
            handler.setProperty("ReuseSFTPSession", this.reuseSessionBox.isSelected());
            handler.setProperty("PoolSize", getReusePoolSize());
   }

   /**
    * Adds item listener.
    * 
    * @param listener
    *           item listener to add
    */
   public void addProtocolListener(final ItemListener listener) {
      // The listener is called after the panel has updated its own controls for a protocol change,
      // and it receives the URL panel's event unchanged.
      this.listeners.add(listener);
   }

   /**
    * Changes only the FTPS protocol's default port, then calls setDefaultPort on the URL panel.
    */
   public void setFTPSDefaultPort(int portNumber) {
      this.ftpsProtocol.setDefaultPort(portNumber);
      this.urlPanel.setDefaultPort();
   }

   int getNetworkSpeed() {
      // The spinner model was built from int arguments, so its value is an Integer and this cast
      // holds. The value is returned even when the speed check box is off.
      return (Integer) speedSpinner.getValue();
   }

   /**
    *
    * @return the current Pool Size
    */
   int getReusePoolSize(){
      // The value comes from a model limited to 1 through 100. It is returned whether or not
      // session reuse is selected.
      return (Integer)this.reuseSessionPoolSizeSpinner.getValue();
   }
}
