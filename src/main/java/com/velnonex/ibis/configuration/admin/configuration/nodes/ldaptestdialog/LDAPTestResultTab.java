package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.NotificationLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The view which should display the results of test operations.
 * Besides some graphical operations no business logic should be included
 * to allow an easy exchange of the view
 * 
 * @see LDAPTestResultDialog
 */
public class LDAPTestResultTab extends IBISJPanel implements LDAPTestResultReceiver {
   
   /**
    * The divider offset.
    */
   private static final int DIVIDER_OFFSET = 30;
      
   /**
    * The horizontal gap.
    */
   private static final int HORIZONTAL_GAP = 20; 
   
   /**
    * The type of the message.
    */
   private enum LdapTestNotificationType {
      
      /**
       * Something went wrong.
       */
      error,     
      
      /**
       * An information.
       */
      information,
      
      /**
       * Something works fine.
       */
      success;
      
   }   
   
   /**
    * Logger for this class.
    */
   private static final Logger MY_LOGGER = LogManager.getLogger(LDAPTestResultTab.class);
   
   /**
    * The name of the component.
    */
   public static final String COMPONENT_NAME = "ldapTestResultTab";
   
   
   /**
    * Minimum height of the scroll pane for list values.
    */
   private static final int SCROLL_PANE_MINIMUM_HEIGHT = 30;

   /**
    * Generated serial version SUID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Configuration object.
    */
   private LDAPTestResultTabConfiguration configuration;
   
   /**
    * The test result.
    */
   private LDAPTestResult ldapTestResult;
   
   /**
    * The panel in which test results are shown.
    */
   private DialogGroupPanel lowerPanel;
   
   /**
    * The label, which shows notifications for mapping results.
    */
   private NotificationLabel mappingNotificationLabel;
   
   /**
    * The label, which shows notification for query results.
    */
   private NotificationLabel queryNotificationLabel;

   /**
    * Filters by the tenant to search for the query.
    */
   private IBISJTextField tenantField;
   
   /**
    * This notification label shows information about tenant messages.
    */
   private NotificationLabel tenantNotificationLabel;
   
   /**
    * The panel in which the query and it's id are shown.
    */
   private DialogGroupPanel upperPanel;
   
   /**
    * Mapping from the property names to it's components.
    */
   private final HashMap<String, JComponent> valueComponentMap;
   
   /**
    * Default constructor.
    * 
    * @param theConfiguration
    *           the configuration, {@link #configuration}
    */
   public LDAPTestResultTab(final LDAPTestResultTabConfiguration theConfiguration) {

      // Both fields must be set before initComponents, which reads the configuration and fills
      // valueComponentMap.
      configuration = theConfiguration;
      valueComponentMap = new HashMap<String, JComponent>();
      initComponents();
   }

   /**
    * Adds an ibis client visible text field and a button to do the testing.
    */
   private void addTenantComponent() {
      
      // Only called once lowerPanel exists. Its two rows become the first rows of the lower panel,
      // above the result header.
      tenantField = new IBISJTextField();
      tenantField.setHint(BasePanel.getLangString("ProcessUserLDAPTestTenant"));
      tenantField.setMandatory(true);
      tenantField.setName(COMPONENT_NAME + ".tenantField");
      
      JPanel jp = new JPanel(new GridBagLayout());
      jp.add(tenantField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.ABOVE_BASELINE, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

      //create test filter button
      IBISJButton testTenantButton = new IBISJButton(new AbstractToolsetAction(BasePanel
            .getLangString("ProcessUserLDAPTestFilterAction")) {
         
         @Override
         public void perform(ActionEvent event) throws VelnonexException {

            // Null when the tenant field is hidden. The result comes back to this tab through
            // setLDAPTestResult.
            String tenant = getTenant();
            new TestLDAPAction(LDAPTestResultTab.this, tenant, configuration.getPanelQueryType()).perform(null);
         }

      });
      testTenantButton.setName(COMPONENT_NAME + ".tenantButton");

      jp.add(testTenantButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.ABOVE_BASELINE,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      // Keeps the button's own width but gives it the text field's height, so both sit evenly in
      // one row.
      Dimension size = new Dimension(testTenantButton.getPreferredSize().width, tenantField
            .getPreferredSize().height);
      testTenantButton.setPreferredSize(size);

      lowerPanel.addAsRow(new IBISJLabel(BasePanel.getLangString("ProcessUserLDAPTestFilterByTenant") + ":"), jp);

      tenantNotificationLabel = IBISComponentFactory.createNotificationLabel().withName("TenantNotification");

      lowerPanel.addAsRow(Box.createHorizontalGlue(), tenantNotificationLabel);
   }
   
   /**
    * Creates the lower panel and initializes it.
    */
   private void createLowerPanel() {

      // Collects the header panel and every value panel so that one common divider can be set on
      // all of them.
      List<JPanel> panelList = new LinkedList<JPanel>();

      lowerPanel = new DialogGroupPanel(configuration.getLowerPanelTitle());
      lowerPanel.setName(COMPONENT_NAME+configuration.getPanelQueryType()+".lowerPanel");
      ((PropertyLayout) lowerPanel.getLayout()).setHgap(HORIZONTAL_GAP);
      // Without a tenant row, tenantField and tenantNotificationLabel stay null, so getTenant
      // returns null and tenant messages are dropped.
      if (configuration.isClientVisible()) {
         addTenantComponent();
      }
      // Must run before the property rows so the header sits on top and its panel enters panelList
      // first.
      addResultHeader(panelList);

      // Starts below any real divider. With no measurable panel, the divider applied is 29 (-1
      // plus the offset).
      int maxDivider = -1;
      for (IBISProperty property : configuration.getLowerProperties().getPropertyList()) {
         IBISJLabel label = new IBISJLabel(property.getDisplayName() + ":");
         // Top-aligned so the label stays beside the first line of the taller list scroll pane.
         if (configuration.getListPropertyNames().contains(property.getName())) {
            label.setAlignmentY(JLabel.TOP_ALIGNMENT);
         }
         JPanel valuePanel = createValueComponentForProperty(property);

         panelList.add(valuePanel);

         // Such a panel stays in panelList but gets no row here, and setMaxDivider skips it again.
         if (!(valuePanel.getLayout() instanceof PropertyLayout)) {
            MY_LOGGER.warn("createLowerPanel: Unable to compute divider. The panel must use PropertyLayout.");
            continue;
         }
         int tmpDivider = ((PropertyLayout) valuePanel.getLayout()).computeDivider(valuePanel
               .getComponents());
         maxDivider = Math.max(maxDivider, tmpDivider);
         lowerPanel.addAsRow(label, valuePanel);
      }

      mappingNotificationLabel = IBISComponentFactory.createNotificationLabel().withName("MappingNotification");
      lowerPanel.addAsRow(Box.createHorizontalGlue(), mappingNotificationLabel);

      // The widest divider plus the offset. For example, dividers of 80 and 120 give 150 for every
      // row.
      maxDivider += DIVIDER_OFFSET;
      setMaxDivider(panelList, maxDivider);
      add(lowerPanel);
   }

   /**
    * Add the header - i.e. labels saying "hit" and "mapping"
    * 
    * @param panelList
    *           {@link java.util.List}
    */
   private void addResultHeader(List<JPanel> panelList) {

      lowerPanel.addAsRow(Box.createVerticalStrut(5));

      JLabel hitLabel = new JLabel(BasePanel.getLangString("ProcessUserLDAPTestResultHeaderHit"));
      hitLabel.setFont(hitLabel.getFont().deriveFont(Font.BOLD));

      JPanel hitPanel = new JPanel(new PropertyLayout());
      // Glue takes the first column, so once the shared divider is set the bold hit label lines up
      // above the result components of the value panels.
      hitPanel.add(Box.createHorizontalGlue());
      hitPanel.add(hitLabel);

      JLabel mappingLabel = new JLabel(BasePanel.getLangString("ProcessUserLDAPTestResultHeaderMapping"));
      mappingLabel.setFont(mappingLabel.getFont().deriveFont(Font.BOLD));

      lowerPanel.addAsRow(mappingLabel, hitPanel);

      panelList.add(hitPanel);

   }

   /**
    * Creates the upper panel and intializes it.
    */
   private void createUpperPanel() {

      upperPanel = new DialogGroupPanel(configuration.getUpperPanelTitle());
      upperPanel.setName(COMPONENT_NAME+configuration.getPanelQueryType()+".upperPanel");
      ((PropertyLayout) upperPanel.getLayout()).setHgap(HORIZONTAL_GAP);
      for (IBISProperty property : configuration.getUpperProperties().getPropertyList()) {

         IBISJLabel label = new IBISJLabel(property.getDisplayName() + ":");
         // Read-only rows showing each property's display value. A test result never updates them.
         IBISJTextField rightTextField = new IBISJTextField(property.getDisplayValue());
         rightTextField.setEditable(false);
         upperPanel.addAsRow(label, rightTextField);

      }

      queryNotificationLabel = IBISComponentFactory.createNotificationLabel().withName("QueryNotification");
      upperPanel.addAsRow(Box.createHorizontalGlue(), queryNotificationLabel);

      add(upperPanel);
   }

   /**
    * Creates the component for the given property
    * 
    * @param property
    *           IBISProperty
    * @return panel holding the components for the property
    */
   private JPanel createValueComponentForProperty(IBISProperty property) {

      // Each row pairs a read-only field holding the property's display value with an empty
      // component that propertyToPanel fills later.
      JComponent valueComponent = null;
      JComponent addCmp = null;
      IBISJTextField rightTextField = new IBISJTextField(property.getDisplayValue());
      rightTextField.setEditable(false);

      // Names in getListPropertyNames get a disabled JList inside a scroll pane. All other
      // properties get a read-only text field.
      if (!configuration.getListPropertyNames().contains(property.getName())) {
         valueComponent = new IBISJTextField();
         ((IBISJTextField) valueComponent).setEditable(false);
         addCmp = valueComponent;
      } else {
         // List Property
         valueComponent = new JList<String>();
         
         valueComponent.setEnabled(false);
         addCmp = new JScrollPane(valueComponent);
         // A height floor of 30 keeps an empty list visible. The width is this tab's minimum width
         // at build time.
         addCmp.setMinimumSize(new Dimension(getMinimumSize().width, SCROLL_PANE_MINIMUM_HEIGHT));
         // make the label on the left move to the top
         rightTextField.setAlignmentY(Component.TOP_ALIGNMENT);
      }

      valueComponent.setName(COMPONENT_NAME + "." + property.getName());
      // Keyed by property name. A duplicate name replaces the earlier entry, and that earlier
      // component is never filled.
      valueComponentMap.put(property.getName(), valueComponent);

      JPanel valueComponentPanel = new IBISJPanel(new PropertyLayout());
      valueComponentPanel.add(rightTextField);
      valueComponentPanel.add(addCmp);
      return valueComponentPanel;
   }       

   /**
    * Diplays a message for the test with the help of the given mapping notification label.
    * 
    * @param msg
    *           {@link String}
    * @param type
    *           {@link LdapTestNotificationType}
    */
   public void displayMappingMsg(String msg, LdapTestNotificationType type) {
      displayMsg(msg, mappingNotificationLabel, type);
   }

   /**
    * Displays the message {@link String} based on the given {@link LdapTestNotificationType}
    * on the given {@link NotificationLabel}.
    * 
    * @param msg
    *           {@link String}
    * @param label
    *           {@link NotificationLabel}
    * @param type
    *           {@link LdapTestNotificationType}
    */
   private void displayMsg(final String msg, final NotificationLabel label,
                           final LdapTestNotificationType type) {
      
      // A null label means its row was never built, for example the tenant row when the client is
      // not visible.
      if (label == null) {
         return;
      }
      // A null message hides the label whatever the type. So type may be null only together with a
      // null message, since switching on a null enum throws NullPointerException.
      if (msg == null) {
         label.hideLabel();
         return;
      }
      switch (type) {
      case error:
         label.showError(msg);
         break;
      case information:
         label.showInformation(msg);
         break;
      case success:
         label.showSuccess(msg);
         break;
      default:
         break;
      }
      // The label's size may have changed, so a relayout is queued on the event thread.
      SwingUtilities.invokeLater(new Runnable() {

         @Override
         public void run() {
            revalidate();
         }
      });
   }

   /**
    * Displays a message for the test with the help of the given query notification label.
    * 
    * @param msg
    *           {@link String}
    * @param type
    *           {@link LdapTestNotificationType}
    */
   public void displayQueryMsg(String msg, LdapTestNotificationType type) {
      
      // Uses lowerPanel, so this must not run before createLowerPanel. Any non-error type shows
      // the lower panel again.
      if (LdapTestNotificationType.error.equals(type) && 
            (configuration == null || !configuration.isClientVisible())) {
         // Hide the results if the query failed and no tenant can be entered.
         lowerPanel.setVisible(false);
      } else {
         lowerPanel.setVisible(true);
      }
      displayMsg(msg, queryNotificationLabel, type);
   }

   /**
    * Displays a message for the test with the help of the given tenant notification label.
    * 
    * @param msg
    *           {@link String}
    * @param type
    *           {@link LdapTestNotificationType}
    */
   public void displayTenantMsg(String msg, LdapTestNotificationType type) {
      displayMsg(msg, tenantNotificationLabel, type);
   }

   /**
    * Getter for the configuration {@link #configuration}.
    * 
    * @return {@link #configuration}
    */
   public LDAPTestResultTabConfiguration getConfiguration() {
      return configuration;
   }

   /**
    * Returns test result.
    * 
    * @return test result as {@link LDAPTestResult} object
    */
   public LDAPTestResult getLDAPTestResult() {
      return ldapTestResult;
   }
   
   /**
    * Returns the tenant entered in the tenant field.
    * 
    * @return the tenant, or null if the tenant field is not shown
    */
   public String getTenant() {
      
      String result = null;
      
      // Null when the field is absent or hidden. A visible but empty field returns its text
      // unchanged.
      if (null != tenantField && tenantField.isVisible()) {
         
         result = tenantField.getText();
         
      }
      
      return result;
      
   }

   /**
    * Initializes the panel and sets the components to represent the given
    * test result.
    * 
    */
   private void initComponents() {

      setLayout(new RowLayout());

      // borders
      setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

      // Upper before lower, and both before normalizeDividerPosition, which aligns the dividers of
      // the two panels. The display calls below need the notification labels and lowerPanel.
      createUpperPanel();
      createLowerPanel();
      DialogPanel.normalizeDividerPosition(upperPanel, lowerPanel);
      
      // Initial state: the tenant hint is shown and the query and mapping labels are hidden. The
      // query call also makes the lower panel visible.
      displayTenantMsg(BasePanel.getLangString("ProcessUserLDAPTestTenantUser"), LdapTestNotificationType.information);
      displayQueryMsg(null, LdapTestNotificationType.information);
      displayMappingMsg(null, LdapTestNotificationType.information);
   }
   
   /**
    * Copies each result property into the component registered under its name. Without a result,
    * the fields keep their current values.
    */
   private void setFields() {
      if (ldapTestResult == null) {
         MY_LOGGER.warn("setFields: Test result is null");
         return;
      }
      IBISProperty[] props = ldapTestResult.getMapProperty().getPropertyArray();
      for (int i = 0; i < props.length; i++) {
	      propertyToPanel(props[i]);
      }
   
   }
   /**
    * Properties with no matching component are ignored. List properties need a JList, and string
    * and boolean properties need a text field. Any mismatch is only logged.
    */
   private void propertyToPanel(IBISProperty ibisProperty) {

      if (!valueComponentMap.containsKey(ibisProperty.getName())) {
         return;
      }

      JComponent cmp = valueComponentMap.get(ibisProperty.getName());
      if (cmp == null) {
         MY_LOGGER.warn("setFields: Component or property value is null.");
         return;
      }

      if (ibisProperty instanceof StringListProperty) {
         if (cmp instanceof JList<?>) {
            JList<String> myList = (JList<String>)cmp;
            myList.setModel(new DefaultListModel<String>());
            myList.setListData(((StringListProperty) ibisProperty).toArray());
         } else {
            MY_LOGGER.warn("setFields: The component which corresponds to the property "
                  + ibisProperty.getName() + " is no jlist");
         }
      } else if (ibisProperty instanceof StringProperty || ibisProperty instanceof BooleanProperty) {
         // Boolean values are shown in their string form.
         if (cmp instanceof JTextField) {
            ((JTextField) cmp).setText(ibisProperty.getStringValue());
         } else {
            MY_LOGGER.warn("setFields: The component which corresponds to the property "
                  + ibisProperty.getName() + " is no text field");
         }

      } else {
         MY_LOGGER.warn("setFields: Unhandled poperty " + ibisProperty.getName() + " of type: "
               + ibisProperty.getType());
      }
   }

   /**
    * Sets the test result {@link #ldapTestResult}.
    * 
    * @param theResult
    *           {@link LDAPTestResult}
    */
   @Override
   public void setLDAPTestResult(LDAPTestResult theResult) {
      
      // A null result leaves fields and messages unchanged, because both steps only log and
      // return.
      ldapTestResult = theResult;
      updateFields();
   }
   
   /**
    * Sets the given divider on the layouts of the given panels.
    * 
    * @param panelList
    *           a list of {@link javax.swing.JPanel}
    * @param maxDivider
    *           the divider
    */
   private void setMaxDivider(List<JPanel> panelList, int maxDivider) {

      for (JPanel panel : panelList) {
         if (!(panel.getLayout() instanceof PropertyLayout)) {
            MY_LOGGER.warn("setMaxDivider: Unable to set divider. The panel must use PropertyLayout.");
            continue;
         }
         PropertyLayout layout = (PropertyLayout) panel.getLayout();
         layout.setDivider(maxDivider);
      }
   }

   /**
    * This method displays error and notification messages for the test result.
    */
   private void setMessages() {

      if (ldapTestResult == null) {
         MY_LOGGER.debug("setMessages: There is no test result - nothing todo here.");
         return;
      }
      String queryErrorMessage = ldapTestResult.getQueryErrorMessage();
      // A null query error message counts as success.
      if (queryErrorMessage == null) {
         displayQueryMsg(BasePanel.getLangString("ProcessUserLDAPTestQuerySuccess"), LdapTestNotificationType.success);
      } else {
         displayQueryMsg(queryErrorMessage, LdapTestNotificationType.error);
      }

      String mappingErrorMessage = ldapTestResult.getMappingErrorMessage();
      // Mapping success is shown only when the query also succeeded. After a failed query with no
      // mapping error, the null message hides the mapping label.
      if (mappingErrorMessage == null && queryErrorMessage == null) {
         displayMappingMsg(BasePanel.getLangString("ProcessUserLDAPTestAttrSuccess"), LdapTestNotificationType.success);
      } else {
         displayMappingMsg(mappingErrorMessage, LdapTestNotificationType.error);
      }
      // The tenant hint follows the result type: user results get the user text and every other
      // type gets the role text.
      if (ldapTestResult.getResultType().equals(LDAPTestResultDialog.LDAPTestType.userResult)) {
         displayTenantMsg(BasePanel.getLangString("ProcessUserLDAPTestTenantUser"), LdapTestNotificationType.information);
      } else {
         displayTenantMsg(BasePanel.getLangString("ProcessUserLDAPTestTenantRole"), LdapTestNotificationType.information);
      }
   }
   
   /**
    * Fill the form fields with the test results.
    */
   private void updateFields() {

      // Fields first, then messages. The relayout is queued afterwards on the event thread.
      setFields();
      setMessages();

      SwingUtilities.invokeLater(new Runnable() {

         @Override
         public void run() {
            revalidate();
         }
      });
   }
}
