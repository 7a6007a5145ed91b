/*
 * Shows the details of a selected unit-test repository object on one of three stacked cards: a
 * test-case card, a test-suite card and a validation report card. The constructor builds all three
 * cards once through init, which also creates the text fields and sub-panels that reloadTab later
 * fills. On each reloadTab call the four path and UUID fields are cleared first. The object is
 * then classified by the first matching check, its data is loaded into the matching card, and that
 * card is brought to the front. Load failures are traced and shown to the user in an error dialog.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.TestsuiteDetailsPanel;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.UnitTestResultPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UnitTestDetailTabPanel extends AbstractTabPanel{

    /**
     * Card keys used both when adding the cards in init and in the show methods, so a key changed
     * in one place must be changed in the other.
     */
    private static final String CARD_TESTCASE = "testcase";
    private static final String CARD_TESTSUITE = "testsuite";
    private static final String CARD_TESTSUITEREPORT = "testsuite_report";

    /** The CardLayout to use. */
    private CardLayout fCardLayout;

  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestDetailTabPanel.class);

  /** The Panel to show the test-suite details. */
  private TestsuiteDetailsPanel fTestsuitePanel;

  /** The {@link JPanel} to show an unittest report. */
  private UnitTestResultPanel fValidationReportPanel;

  /** The test-case path */
  private IBISJTextField fTxtTestCasePath;
  /** The test-case uuid */
  private IBISJTextField fTxtTestCaseUUID;

  /** The test-suite path */
  private IBISJTextField fTxtTestSuitePath;
  /** The test-suite uuid */
  private IBISJTextField fTxtTestSuiteUUID;


  /**
   * The button reads the field when it is clicked, not when it is created, so it always copies
   * whatever reloadTab last set.
   */
  protected static IBISImageButton createCopy2ClipboardButton(final JTextField textField){
      IBISImageButton button = IBISComponentFactory.createImageButton("16x16/colored/context-menu_mini-copy_16.png",
              BasePanel.getLangString("Repository.Copy2Clipboard")).withName("Copy2Clipboard");
      button.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
              // Surrounding whitespace is trimmed, so an empty field puts an empty string on the
              // clipboard.
              String path = textField.getText().trim();
              StringSelection stringSelection = new StringSelection(path);
              // The owner is null, so nothing is told when another program later replaces the
              // clipboard contents.
              Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
          }
      });
      return button;
  }

  /**
   * All cards and fields are created here, so reloadTab can assume they are not null.
   */
  public UnitTestDetailTabPanel() {
    init();
  }

  /**
   * The fields go only in NORTH, so they keep their preferred height instead of stretching to fill
   * the card; the scroll pane handles small windows.
   */
  private Component createTestcasePanel(){
      JPanel panel = new JPanel(new BorderLayout(5,5));
      panel.add(createTestCaseNorthPanel(), BorderLayout.NORTH);
      return ScrollPaneFactory.createStrippedScrollPane(panel);
  }

  /**
   * Creates the test-case UUID and path fields that reloadTab writes to; they are read-only, so
   * the user can only view or copy them.
   */
  private Component createTestCaseNorthPanel() {
      JPanel panel = new JPanel(new PropertyLayout(5,5));
      panel.setBorder(BasePanel.DEFAULT_BORDER);
      fTxtTestCaseUUID = IBISComponentFactory.createTextField("").withName("TestCaseUUID");
      fTxtTestCaseUUID.setEditable(false);
      fTxtTestCasePath = IBISComponentFactory.createTextField("").withName("TestCasePath");
      fTxtTestCasePath.setEditable(false);

      panel.add(new JLabel(BasePanel.getLangString("Repository.Properties.dialog.uuid")));
      // Rows are added as a label followed by its value box, and each field is paired with a copy
      // button that is bound to that field.
      panel.add(DialogPanel.createBoxLayoutPanel(new Component[]{fTxtTestCaseUUID,
              createCopy2ClipboardButton(fTxtTestCaseUUID)}));
      panel.add(new JLabel(BasePanel.getLangString("Repository.Properties.dialog.path")));
      panel.add(DialogPanel.createBoxLayoutPanel(new Component[]{fTxtTestCasePath,
              createCopy2ClipboardButton(fTxtTestCasePath)}));
      return panel;
  }

  /**
   * Mirrors the test-case header, but these fields have no border and the panel gets no default
   * border, because the details panel below forms the body of this card.
   */
  private Component createTestSuiteNorthPanel() {
      JPanel panel = new JPanel(new PropertyLayout(5,5));
      fTxtTestSuiteUUID = IBISComponentFactory.createTextField("").withName("TestSuiteUUID");
      fTxtTestSuiteUUID.setBorder(null);
      fTxtTestSuiteUUID.setEditable(false);
      fTxtTestSuitePath = IBISComponentFactory.createTextField("").withName("TestSuitePath");
      fTxtTestSuitePath.setBorder(null);
      fTxtTestSuitePath.setEditable(false);


      panel.add(new JLabel(BasePanel.getLangString("Repository.Properties.dialog.uuid")));
      panel.add(DialogPanel.createBoxLayoutPanel(new Component[]{fTxtTestSuiteUUID,
              createCopy2ClipboardButton(fTxtTestSuiteUUID)}));
      panel.add(new JLabel(BasePanel.getLangString("Repository.Properties.dialog.path")));
      panel.add(DialogPanel.createBoxLayoutPanel(new Component[]{fTxtTestSuitePath,
              createCopy2ClipboardButton(fTxtTestSuitePath)}));
      return panel;
    }

  /**
   * fTestsuitePanel is kept as a field so reloadTab can pass the loaded suite to it through
   * prepareComponent.
   */
  private Component createTestsuitePanel(){
      JPanel panel = new JPanel(new BorderLayout(5,5));
      fTestsuitePanel = new TestsuiteDetailsPanel(true);
      panel.add(createTestSuiteNorthPanel(), BorderLayout.NORTH);
      panel.add(fTestsuitePanel, BorderLayout.CENTER);
      return ScrollPaneFactory.createStrippedScrollPane(panel);
  }

  private Component createTestsuiteReportPanel(){
      JPanel panel = new JPanel(new BorderLayout(5,5));

      // Starts with an empty title; reloadTab replaces it with the report file name when a report
      // is shown.
      fValidationReportPanel = new UnitTestResultPanel("");
      panel.add(fValidationReportPanel, BorderLayout.CENTER);

      return ScrollPaneFactory.createStrippedScrollPane(panel);
  }


  private void init(){
    // The CardLayout must be set before the add calls, so that the string constraints are
    // registered as card names.
    fCardLayout = new CardLayout(0, 0);
    setLayout(fCardLayout);
    setBackground(Colors.backgroundColor);

    add(createTestcasePanel(), CARD_TESTCASE);
    add(createTestsuitePanel(), CARD_TESTSUITE);
    add(createTestsuiteReportPanel(), CARD_TESTSUITEREPORT);

    // The test-case card is the default view until reloadTab selects another one.
    showTestcasePanel();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel#reloadTab(com.velnonex.ibis.server.repository.types.RepositoryObject)
   */
  @Override
  public void reloadTab(RepositoryObject repositoryObject) {
      // Every field is cleared first, so no card keeps values from an earlier selection, even when
      // the object is null or matches no check.
      fTxtTestCasePath.setText("");
      fTxtTestCaseUUID.setText("");
      fTxtTestSuitePath.setText("");
      fTxtTestSuiteUUID.setText("");

      // A null object only clears the fields and leaves the current card visible.
      if(repositoryObject==null){
          return;
      }

      try {
          // The checks run in order and only the first match applies. A test-case object is loaded
          // through the factory; a result that is neither a suite nor a case changes no card.
          if(UnitTestRepositoryObjectsPanel.isTestCase(repositoryObject)){
              AbstractUnitTest unittest = UnittestTestCaseFactory.getInstance(repositoryObject);
              if(unittest instanceof UnitTestTestSuite){
                  fTestsuitePanel.prepareComponent((UnitTestTestSuite) unittest);
                  fTxtTestSuitePath.setText(repositoryObject.getPath());
                  fTxtTestSuiteUUID.setText(repositoryObject.getUUID());
                  showTestsuitePanel();
              }else if(unittest instanceof UnitTestTestCase){
                  fTxtTestCasePath.setText(repositoryObject.getPath());
                  fTxtTestCaseUUID.setText(repositoryObject.getUUID());
                  showTestcasePanel();
              }
          }else if (UnitTestRepositoryObjectsPanel.isTestCaseReport(repositoryObject)){
              // A report is read from the repository path as the current user and parsed into a
              // ValidationReport before it is displayed.
              InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repositoryObject.getPath(),null);
              ValidationReport report = new ValidationReport(XmlUtil.getDocument(is).getRootElement());
              // The report element is detached so it can become the root of a new dom4j document;
              // an element that still has a parent cannot be added to another document.
              fValidationReportPanel.setReportDocument(DocumentHelper.createDocument((Element) report.asXML().detach()));
              // The tree is expanded after the document is set, because expanding before would act
              // on the old content.
              fValidationReportPanel.expandTree();
              fValidationReportPanel.setReportTitle(repositoryObject.getName());
              showTestsuiteReportPanel();
          }else if(UnitTestRepositoryObjectsPanel.isTestCaseData(repositoryObject)){
              // Test-case data uses the same card and fields as a test case, but no factory is
              // called.
              fTxtTestCasePath.setText(repositoryObject.getPath());
              fTxtTestCaseUUID.setText(repositoryObject.getUUID());
              showTestcasePanel();
          }
      }catch (VelnonexException e){
          Tracer.error("reloadTab()" + e);
          IBISMessage.getInstance().showErrorStackTrace("Show details of repository file ["+repositoryObject.getPath()+"] failed!", e);
      }catch (IOException e){
          Tracer.error("reloadTab()" + e);
          IBISMessage.getInstance().showErrorStackTrace("Show details of repository file ["+repositoryObject.getPath()+"] failed!", e);
      }
  }

  /**
   * Each show method brings one named card to the front.
   */
  private void showTestcasePanel() {
      fCardLayout.show(this, CARD_TESTCASE);
  }

  private void showTestsuitePanel() {
      fCardLayout.show(this, CARD_TESTSUITE);
  }

  private void showTestsuiteReportPanel(){
      fCardLayout.show(this, CARD_TESTSUITEREPORT);
  }
}
