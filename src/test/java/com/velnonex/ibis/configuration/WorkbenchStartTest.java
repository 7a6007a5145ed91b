/*
 * Runs the client scenario once in a child JVM and checks what it printed: startClient prepares a
 * temporary install folder, user files and a fake browser, runs this class's main under Xvfb and
 * keeps the output in log, which each test only searches for marker lines. In the child, drive,
 * screens and tools open one screen after another and print a marker per result. Swing work goes
 * through invokeAndWait, while steps that show a modal dialog are queued with invokeLater and
 * their windows found by polling. Any throw ends the child with status 2, failing every test at
 * once.
 */
package com.velnonex.ibis.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.form.XulCreator;
import com.velnonex.ibis.configuration.form.convert.GCXsdTree;
import com.velnonex.ibis.configuration.form.convert.ShowFormDialog;
import com.velnonex.ibis.configuration.form.convert.XsdToFormDialog;
import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.SecureRemoteConnectorPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.ZipContentPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.SecurityTokenServicePanel;
import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel.CSVRuleReportStrategy;
import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel.EDIReportStrategyModel;
import com.velnonex.ibis.configuration.statistic.configdialog.ReportConfigDialog;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ClientProfileEngine;
import com.velnonex.ibis.configuration.utils.IBISMenuScroller;
import com.velnonex.ibis.configuration.utils.XMLEditorDialog;
import com.velnonex.ibis.configuration.utils.db.template.TemplateHelper;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.utils.xpath.XPathFunctionsTree;
import com.velnonex.ibis.configuration.utils.xpath.XPathResultPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdEditor;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdSchemaMetaDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.XSLTEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.EDIXmlPanel;
import com.velnonex.ibis.configuration.xslt.XsltCommandsDialog;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.configuration.settings.ClientConfigurationPanel;
import com.velnonex.ibis.configuration.settings.ClientConfigurationTree;
import com.velnonex.ibis.configuration.settings.ConfigurationDialog;
import com.velnonex.ibis.configuration.settings.ShowClientConfigurationDialogAction;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.FileViewerOptions;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.plugins.TestKeys;
import com.velnonex.ibis.configuration.login.AdvancedLoginDialog;
import com.velnonex.ibis.configuration.login.LoginEntry;
import com.velnonex.ibis.configuration.login.SimpleLoginDialog;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the client as the README does, under its own Xvfb, in a child JVM ({@link #main} drives it there), with the
 * shipped empty login list: the main window draws, the login dialog's "Default" entry takes the -url of the start,
 * an empty user name is refused, a login where no server answers ends in the client's error message while the client
 * stays open; then the screens that need no server, each opened as the user opens it (the XML tools by their keys),
 * do their job on their own input.
 */
class WorkbenchStartTest {

    /**
     * Standard output and error of the child JVM merged, read once after the child has exited;
     * every test searches this one string, so the tests do not depend on each other or on their
     * order.
     */
    private static String log;
    /** In the child JVM: the login dialog, modal, which holds the keyboard focus while no server has logged in. */
    private static Window login;
    /**
     * A port that was free a moment before the client starts and that nothing serves afterwards,
     * so the login attempt sent to it is refused; tests match it in the DEFAULT ENTRY and LOGIN
     * ERROR lines.
     */
    private static int port;
    /**
     * Scratch folder that is also the child's working directory, so relative names used in the
     * child such as parts.zip, stream.txt or browser.txt resolve inside it; cleanUp deletes it
     * after all tests.
     */
    private static Path tmp;

    /**
     * Builds the child's whole world in tmp, runs the child to its end and keeps its output; if
     * the child does not finish within 180 seconds or exits with a status other than 0, the
     * assertion fails with the log as its message and the tests do not run against it.
     */
    @BeforeAll
    static void startClient() throws Exception {
        tmp = Files.createTempDirectory("workbench");
        // The display is started before the child and closed in the finally, so it goes away even
        // when the child hangs or an assertion throws.
        Xvfb x = new Xvfb(90, tmp.resolve("xvfb.log").toFile());
        int display = x.display;
        // Declared outside the try so the finally can kill the child when the wait timed out or a
        // later step threw.
        Process client = null;
        try {
            // Port 0 lets the operating system pick any free port; try-with-resources closes the
            // socket before the client starts, leaving the port unbound.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The URL given to the client as -url; with nothing listening on the port, the
            // client's login must fail with a connection error naming this host and port.
            String url = "http://127.0.0.1:" + port + "/ibis/servlet/IBISSoapServlet";
            // The install folder as shipped (an empty login list); a browser that notes the page it is asked to open.
            Path conf = Files.createDirectories(tmp.resolve("client").resolve("conf"));
            // Copies both shipped files from the test class path into the install folder; if
            // either resource is missing, getResourceAsStream gives null, Files.copy throws and
            // the setup fails.
            for (String name : new String[] { "config.xml", "logins.xml" }) {
                try (InputStream in = WorkbenchStartTest.class.getResourceAsStream("/client/conf/" + name)) {
                    Files.copy(in, conf.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path bin = Files.createDirectories(tmp.resolve("bin"));
            // Writes a shell script named xdg-open that stores its first argument in browser.txt
            // in tmp; since bin comes first on the child's PATH, any xdg-open the child runs
            // resolves to this script, and helpButtonOpensOnlineHelp reads what it wrote.
            Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" > " + tmp.resolve("browser.txt") + "\n");
            // Without the executable bit the shell would not run the script found on PATH.
            bin.resolve("xdg-open").toFile().setExecutable(true);
            // The user's files: a schema with an XSD 1.1 assertion, a schema with a mistake, a document against the first.
            Files.writeString(tmp.resolve("order.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='order'>"
                + "<xs:complexType><xs:attribute name='min' type='xs:int'/><xs:attribute name='max' type='xs:int'/>"
                + "<xs:assert test='@min le @max'/></xs:complexType></xs:element></xs:schema>");
            // The attribute is spelled nam instead of name, so the XSD editor is expected to show
            // its error label for this schema.
            Files.writeString(tmp.resolve("bad.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element nam='order'/></xs:schema>");
            // With min 3 and max 2 the document breaks the schema's assertion that min is at most
            // max, which is the error the XML panel must report for order.xml.
            Files.writeString(tmp.resolve("order.xml"), "<order xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xsi:noNamespaceSchemaLocation='order.xsd' min='3' max='2'/>");
            // A folder of login pictures that also holds a note, and a background image file that holds no picture.
            Path pictures = Files.createDirectories(tmp.resolve("pictures"));
            // A real 8x8 PNG placed next to notes.txt, so the picture folder holds one readable
            // picture and one file that is not a picture.
            javax.imageio.ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pictures.resolve("sky.png").toFile());
            Files.writeString(pictures.resolve("notes.txt"), "taken in May");
            // Plain text under a .png name: an image file the background code cannot decode.
            Files.writeString(tmp.resolve("wall.png"), "not a picture");
            // An archive with a folder name in two places and a root file named like a nested one.
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(tmp.resolve("parts.zip")))) {
                // Two src folders under different parents, and readme.txt both under docs and at
                // the root; the entries are empty, since only their names make up the tree the zip
                // view shows.
                for (String entry : new String[] { "a/src/x.txt", "b/src/y.txt", "docs/readme.txt", "readme.txt" }) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(entry));
                    zip.closeEntry();
                }
            }
            // Passed as user.home, so the client reads and writes user settings in an empty folder
            // inside tmp and every run starts with no saved settings.
            Path home = Files.createDirectories(tmp.resolve("home"));
            // Prefers the class path Surefire reports and falls back to this JVM's own; the child
            // needs both this test class and the client's classes on it.
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // Starts this class's main in a fresh JVM with -url and -installdir, which drive hands
            // on to Workbench.main; the working directory is tmp, and output and errors are merged
            // into client.log.
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", classPath, WorkbenchStartTest.class.getName(),
                "-url", url, "-installdir", conf.getParent().toString())
                .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("client.log").toFile());
            // The child draws on the display started above, whatever display the build itself may
            // have.
            pb.environment().put("DISPLAY", ":" + display);
            pb.environment().put("PATH", bin + File.pathSeparator + System.getenv().getOrDefault("PATH", "/usr/bin"));
            // Removed from the child's environment, so the client starts without it whatever the
            // build environment sets.
            pb.environment().remove("VELNONEX_TOOLSET_WORKDIR");
            client = pb.start();
            // The child ends itself through System.exit in drive, or with status 2 from main when
            // any step throws; 180 seconds bounds the whole scenario.
            assertTrue(client.waitFor(180, TimeUnit.SECONDS), "client did not finish");
            log = Files.readString(tmp.resolve("client.log"), StandardCharsets.UTF_8);
            // Status 0 means the client was still open after the failed login and every step
            // finished; 1 means the client had closed, 2 that a step threw, whose stack trace is
            // in the log shown as message.
            assertEquals(0, client.exitValue(), log);
        } finally {
            if (client != null) {
                // Has no effect after a normal exit; after a timeout it kills the child so the
                // display can be closed.
                client.destroyForcibly();
            }
            x.close();
        }
    }

    /**
     * Deletes tmp bottom-up: sorting the walked paths in reverse order puts each file before its
     * folder, so every folder is already empty when deleted. The results of delete are not
     * checked, and tmp is null only if the temporary folder could not be created.
     */
    @AfterAll
    static void cleanUp() throws Exception {
        if (tmp != null) {
            try (java.util.stream.Stream<Path> files = Files.walk(tmp)) {
                files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Each test only reads the log the child left; when the child failed before printing a marker,
     * the assertion shows the whole log.
     */
    @Test
    void mainWindowDrawsAndLoginDialogTakesUrlAndEndsInErrorMessage() {
        assertTrue(log.contains("MAIN WINDOW: drawn with toolbar"), log);
        assertTrue(log.contains("DEFAULT ENTRY: http://127.0.0.1:" + port + "/"), log);
        // The expected messages come from the client's resource bundles in this JVM's default
        // locale, so they match only if the child shows its messages in the same locale.
        assertTrue(log.contains("EMPTY USER: " + ResourceBundle.getBundle("com.velnonex.ibis.configuration.login.login").getString("LoginMissingUsername")), log);
        assertTrue(log.contains("LOGIN ERROR: " + ResourceBundle.getBundle("com.velnonex.ibis.configuration.login.errors.errors")
            .getString("ServerNotStarted")), log);
        // Searches only from the first LOGIN ERROR marker onward, so the port must appear in the
        // error message's text, not just in the earlier DEFAULT ENTRY line.
        assertTrue(log.substring(log.indexOf("LOGIN ERROR: ")).contains("127.0.0.1:" + port), log); // the refused connection
        assertTrue(log.contains("CLIENT OPEN"), log);
    }

    @Test
    void moduleTreeOpens() {
        // The child prints the tree's row count and the name of row 0, so one row means the root
        // is the only node shown.
        assertTrue(log.contains("MODULES: 1 Working directory"), log); // the local modules' root, drawn
    }

    @Test
    void ediViewKeepsTheUsersDelimitersAndReformatsTheDocumentShown() {
        // The delimiter setting comes first and must still be |; then the second document's
        // segments, one per line with line breaks printed as /.
        assertTrue(log.contains("EDI VIEW: | UNH+2|/UNT+2|/"), log);
    }

    @Test
    void mainWindowBackgroundTakesAPictureFolderWithANoteAndAFileWithNoPicture() {
        assertTrue(log.contains("BACKGROUND: drawn from the folder, then from the file"), log);
    }

    @Test
    void zipContentShowsEachEntryUnderItsOwnFolder() {
        // treeText puts each node's children in parentheses, so the two src folders stay apart
        // under a and b, and readme.txt shows once under docs and once at the root.
        assertTrue(log.contains("ZIP: Zip(a(src(x.txt)) b(src(y.txt)) docs(readme.txt) readme.txt)"), log);
    }

    @Test
    void xsdEditorTakesXsd11SchemaAndFlagsAMistake() {
        // The view printed is the XmlPanel.SCHEMA_VIEW constant's string form, and the flag is
        // whether the XSD editor's private error label is visible: hidden for the valid XSD 1.1
        // schema, shown for bad.xsd.
        assertTrue(log.contains("XSD EDITOR: order.xsd " + XmlPanel.SCHEMA_VIEW + " errors shown false"), log); // xs:assert is XSD 1.1
        assertTrue(log.contains("XSD EDITOR: bad.xsd " + XmlPanel.SCHEMA_VIEW + " errors shown true"), log);
    }

    @Test
    void xsdEditorShowsTheFormOfAUnionType() {
        // Empty quotes mean the form was built with an empty base field; with no form the child
        // would print no form instead.
        assertTrue(log.contains("XSD UNION TYPE: form, base ''"), log);
    }

    @Test
    void xmlPanelChecksDocumentAgainstXsd11Assertion() {
        // The child strips every tag from the node's error text before printing, so only the plain
        // text of the assertion error is matched.
        assertTrue(log.contains("XML PANEL: order.xml Assertion evaluation ('@min le @max')"), log);
    }

    @Test
    void xmlTreeRedoesANamespaceRemovalItUndid() {
        assertTrue(log.contains("XML NAMESPACE REDONE: <r><a/><b/></r>"), log);
    }

    @Test
    void readOnlyXmlTreeKeepsItsRowsOnCtrlX() {
        assertTrue(log.contains("XML READ-ONLY CUT: document kept"), log);
    }

    @Test
    void xmlDialogForValidXmlOnlyRefusesOkOnAMistake() {
        assertTrue(log.contains("XML DIALOG OK: refused"), log);
    }

    @Test
    void xulFormRunsBeanShellScript() {
        assertTrue(log.contains("XUL: set by script"), log);
    }

    @Test
    void xulFormImageWithPercentHeightKeepsItsProportions() {
        // The backreference requires width and height to be the same number, as in 32x32, followed
        // by whitespace.
        assertTrue(log.matches("(?s).*XUL IMAGE: (\\d+)x\\1\\s.*"), log);
    }

    @Test
    void xulFormBackOnStartPanelStaysThere() {
        assertTrue(log.contains("XUL BACK: P"), log);
    }

    @Test
    void newSecurityTokenServiceWsdlTakesTheModuleNameThenTheEditedServiceName() {
        assertTrue(log.contains("STS NEW: OrderSTS OrderSTS OrderSTS_Port"), log); // root, service, port
        // After the service is renamed, the root and the service carry the new name while the port
        // keeps the name it got at creation.
        assertTrue(log.contains("STS SAVED: BillingSTS BillingSTS OrderSTS_Port"), log);
    }

    @Test
    void remoteConnectorPageSavedWithoutANewKeyKeepsTheClientKey() {
        assertTrue(log.contains("REMOTE CONNECTOR KEY KEPT: true"), log);
    }

    @Test
    void providedWebServiceSavedFromItsExtendedPageKeepsTheAliasLogin() {
        assertTrue(log.contains("ENDPOINT ALIAS: true orders"), log);
    }

    @Test
    void assignmentTestShowsAMaskedValueMaskedOnBothSides() {
        assertTrue(log.contains("MASKED ASSIGNMENT: ****** ******"), log);
    }

    @Test
    void technicalWorkflowConnectsAJoinReachedThroughAScopeToACompensateModule() {
        assertTrue(log.contains("COMPENSATE LINES: 3"), log);
    }

    @Test
    void partnerManagementOfACloudWithOnlyADescriptionOpens() {
        assertTrue(log.contains("PARTNER MANAGEMENT: opens"), log);
        assertTrue(log.contains("PARTNER MANAGEMENT: closed"), log);
    }

    @Test
    void settingsDialogStoresEditRefusesZeroIntervalAndCancelKeepsAll() {
        // The child reads both settings by name; after OK, RememberServerURLs holds 7 and no
        // interval is stored.
        assertTrue(log.contains("SETTINGS OK: RememberServerURLs=7 ArtifactsAutoSaveInterval=null"), log); // 0 is not stored
        // After Cancel, the 9 and 5 set in the dialog must not replace the values the OK run left.
        assertTrue(log.contains("SETTINGS CANCEL: RememberServerURLs=7 ArtifactsAutoSaveInterval=null"), log);
    }

    @Test
    void settingsDialogShowsTextsNotKeys() {
        assertTrue(log.contains("SETTINGS KEYS SHOWN: none"), log);
    }

    @Test
    void sslSettingsTakenUnchangedKeepTheirStoreFiles() {
        // A relative File prints as the path it was given, so only the three bare file names are
        // expected.
        assertTrue(log.contains("SSL FILES: server.jks client.jks hsm.jks"), log);
    }

    @Test
    void checkListsClickedBelowTheLastRowCheckNothing() {
        // Row 1 is the last of the two entries in both lists; neither may be checked by the click
        // below it.
        assertTrue(log.contains("CHECK LISTS BELOW LAST ROW: false false"), log);
    }

    @Test
    void processRoleRenamedKeepsItsComment() {
        assertTrue(log.contains("ROLE RENAMED: comment Process engine administrator"), log);
    }

    @Test
    void logMenuOpenedAgainStillScrollsToItsLastItem() {
        // The child prints the text of the popup's next-to-last component after scrolling all the
        // way down.
        assertTrue(log.contains("LOG MENU: ends with Log 29"), log);
    }

    @Test
    void propertyEditorsGiveBackValuesTheirPropertiesTake() {
        // The file size editor's text 2048KB must be taken unchanged by a FileSizeProperty.
        assertTrue(log.contains("FILE SIZE: 2048KB"), log);
        assertTrue(log.contains("NUMBER EMPTIED: 2.5"), log); // the number kept
    }

    @Test
    void propertySheetIntegerCellKeepsItsValueForTextThatIsNoNumber() {
        assertTrue(log.contains("INTEGER CELL: 5"), log);
    }

    @Test
    void tasklistsDialogWritesBackTheFirstTasklistRenamed() {
        // The first tasklist, named Tasklist, renamed in the dialog to Orders; the second keeps
        // its name Second.
        assertTrue(log.contains("TASKLISTS: Orders Second"), log);
    }

    @Test
    void treeTableReadsBackTheRowSelected() {
        // Table row 1 is EDIFACT under the root in row 0, and the tree's selection path must
        // follow the table's row selection.
        assertTrue(log.contains("TREE TABLE: [1] [Rules, EDIFACT]"), log);
    }

    @Test
    void xsltEditorOpensByItsKeyAndTransforms() {
        assertTrue(log.contains("XSLT EDITOR: <total>5</total>"), log);
    }

    @Test
    void xsltCommandDialogGivesCommandBack() {
        assertTrue(log.contains("XSLT COMMAND: <xsl:for-each xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" select=\"order/item\"/>"), log);
    }

    @Test
    void xpathAssistantListsFunctionsAndNamesASyntaxError() {
        // The pattern accepts any positive number of string functions, since [1-9]\\d* excludes
        // zero and leading zeros; the external classes must number exactly 3.
        assertTrue(log.matches("(?s).*XPATH: [1-9]\\d* string functions, 3 external classes.*"), log); // Formatter, Misc, Portal
        assertTrue(log.contains("XPATH ERROR: The XPath expression count(//item cannot be parsed: expected \")\""), log);
    }

    @Test
    void xsdToFormWizardConvertsOnItsDefaults() {
        assertTrue(log.contains("XSD FORM: 2 text fields"), log); // min and max
    }

    @Test
    void reportConfigDialogBuildsItsPages() {
        assertTrue(log.contains("REPORT PAGES: GeneralConfigPanel DataConfigPanel TableConfigPanel"), log);
    }

    @Test
    void reportDataPageStoresARemovedCondition() {
        assertTrue(log.contains("REPORT CONDITIONS: 0"), log);
    }

    @Test
    void longMenuPages() {
        assertTrue(log.contains("LONG MENU: pages"), log);
    }

    @Test
    void ruleExportAndSchemaSettingsDialog() {
        // Rows are joined by | including a trailing one from the last line break; the segment sits
        // at level 0 and its element at level 1, with the element's length printed from its
        // minimum and maximum as 1-14.
        assertTrue(log.contains("CSV: Kind;Level;ID;Length|Segment;0;UNH;|Element;1;0062;1-14|"), log);
        assertTrue(log.contains("SCHEMA: 2.0 qualified"), log);
    }

    @Test
    void moduleVersionsCompareListsAPropertyOfXmlAgainstText() {
        // Row 0 of the compare table: the property's name, its value in the older version, its
        // value in the newer one.
        assertTrue(log.contains("MODULE DIFF: Mapping | <order><item/></order> | no order"), log);
    }

    @Test
    void correlationPropertyByElementEditedStaysInItsWsdl() {
        assertTrue(log.contains("CORRELATION PROPERTY: kept"), log);
    }

    @Test
    void repositoryFileListOpensItsMenuWithNoRowSelected() {
        assertTrue(log.contains("FILES MENU: opens"), log);
    }

    @Test
    void publishDialogListsTheNewLocalModulesOfTheWorkflows() {
        assertTrue(log.contains("PUBLISH MODULES: listed"), log);
    }

    @Test
    void userListPlacesAGroupGivenBeforeItsParentGroup() {
        // From R in R, Y in Z, W in R, Z in R and bob in Y: Y is given before its parent Z, yet
        // still ends up under Z, so the tree reads R(W Z(Y(bob))).
        assertTrue(log.contains("USERS: R(W Z(Y(bob)))"), log);
    }

    @Test
    void queryTemplateKeepsAMovedConditionAndAnotherTablesFieldsAndSortsByAlias() {
        // Moving the last condition of a group into a group of its own must not lose it: EMP.ID
        // and EMP.NAME still count as 2.
        assertTrue(log.contains("QUERY GROUP: 2 conditions"), log);
        // Removing table EMP drops EMP.ID from the selected fields and keeps EMPLOYEE.NAME with
        // its empty alias.
        assertTrue(log.contains("QUERY TABLE REMOVED: [[EMPLOYEE.NAME, ]]"), log);
        // With ORDERS aliased as O and O.ID selected, the sort field is offered under the alias.
        assertTrue(log.contains("QUERY SORT: [O.ID]"), log);
    }

    @Test
    void helpButtonOpensOnlineHelp() throws Exception {
        assertTrue(log.contains("HELP DONE"), log);
        String page = Files.readString(tmp.resolve("browser.txt")).trim();
        // browser.txt holds the one line the xdg-open script wrote; trim removes its line break
        // before the page is matched against a path with a major.minor version.
        assertTrue(page.matches("https://docs\\.product\\.example/en/suite/\\d+\\.\\d+/index\\.html"), page);
    }

    /** Runs in the child JVM: starts the client, then drives its login dialog. */
    public static void main(String[] args) throws Exception {
        // Captured before the client starts; every marker line and stack trace is written to it,
        // and it reaches client.log through the redirected standard output.
        java.io.PrintStream out = System.out;
        try {
            drive(args, out);
        } catch (Throwable t) {
            t.printStackTrace(out);
            // Status 2 tells startClient that a step threw, apart from 1 for a closed client;
            // System.exit also ends the AWT threads, which would otherwise keep the JVM running.
            System.exit(2);
        }
    }

    /**
     * The order matters: the login dialog and main window are found first, the login is tried
     * twice, then the screens and tools run while the login dialog is still up, and the help step
     * comes last before the exit.
     */
    private static void drive(String[] args, java.io.PrintStream out) throws Exception {
        // Gets the arguments the parent passed, -url and -installdir; the call returns while the
        // client's windows stay up on the event thread, so from here on windows are found by
        // polling.
        Workbench.main(args);
        // The login dialog is stored in the static field because pressKeys later brings it back to
        // the front to receive key presses.
        login = waitForWindow(w -> w instanceof SimpleLoginDialog);
        // The main window is the JFrame whose content pane is an IBISFadingPanel, which tells it
        // apart from the plain frames show creates later.
        JFrame main = (JFrame) waitForWindow(w -> w instanceof JFrame && ((JFrame) w).getContentPane() instanceof IBISFadingPanel);
        SwingUtilities.invokeAndWait(() -> {
            // Painting the content pane into an offscreen image runs a full paint pass; an
            // exception in it comes back from invokeAndWait and ends the run with status 2.
            BufferedImage image = new BufferedImage(main.getWidth(), main.getHeight(), BufferedImage.TYPE_INT_RGB);
            main.getContentPane().paint(image.getGraphics());
            // Component 0 of the content pane is taken as the toolbar; the marker gets with
            // toolbar only when that component is showing.
            out.println("MAIN WINDOW: drawn" + (main.getContentPane().getComponent(0).isShowing() ? " with toolbar" : ""));
            // The combo box named Connection holds LoginEntry items; the selected one's server URL
            // is printed, which must begin with the host and port from -url.
            out.println("DEFAULT ENTRY: " + ((LoginEntry) ((JComboBox<?>) find(login, "Connection")).getSelectedItem()).getConnectionData().getServerURL());
        });
        set(login, "Username", "");
        set(login, "Password", "secret");
        // OK with an empty user name must be refused with a message box; pressOkAndReadMessage
        // prints its text and closes it.
        out.println("EMPTY USER: " + pressOkAndReadMessage(login));
        set(login, "Username", "tester");
        // With a user name, OK tries to log in at the port where nothing listens, and the error
        // box is read and closed the same way.
        out.println("LOGIN ERROR: " + pressOkAndReadMessage(login));
        boolean open = false;
        for (Window w : Window.getWindows()) {
            // Any showing window that is not a dialog counts, so the main frame alone makes this
            // true; the login dialog and message boxes do not count.
            open |= w.isShowing() && !(w instanceof JDialog);
        }
        out.println(open ? "CLIENT OPEN" : "CLIENT CLOSED");

        // Both run with the login dialog still showing; each step prints its own marker, and any
        // exception ends the run through main with status 2.
        screens(main, out);
        tools(main, out);

        // Help: the advanced login dialog's Help button opens its topic in the browser.
        SwingUtilities.invokeLater(((AbstractButton) find(login, "AdvancedLogin"))::doClick);
        // The Advanced button was queued with invokeLater because it opens a modal dialog whose
        // setVisible blocks the event thread until the dialog closes.
        Window advanced = waitForWindow(w -> w instanceof AdvancedLoginDialog);
        SwingUtilities.invokeLater(((AbstractButton) find(advanced, "HelpTopics"))::doClick);
        // browser.txt is relative and so resolves in tmp; a length above zero means the xdg-open
        // script has run.
        waitFor(() -> new File("browser.txt").length() > 0);
        out.println("HELP DONE");
        // Exits explicitly, since the login and help dialogs are still open; open decides the
        // status startClient checks.
        System.exit(open ? 0 : 1);
    }

    /** The screens that need no server, each opened as the user opens it and run on its own input. */
    private static void screens(JFrame main, java.io.PrintStream out) throws Exception {
        // invokeAndWait runs the block on the event thread and makes the driver wait; an exception
        // inside comes back as InvocationTargetException and ends the run.
        SwingUtilities.invokeAndWait(() -> {
            // The module editor's local module tree, built and opened as the editor builds and opens it (its tab comes
            // from a logged-in server): no modules yet, so its root alone.
            LocalModuleTree modules = new LocalModuleTree();
            // With a row height of 0 or less, a JTree takes each row's height from its renderer.
            modules.setRowHeight(0);
            modules.openLocalModules("tester", "", "");
            show(modules);
            // Prints the row count, then the name of the node in row 0, the root.
            out.println("MODULES: " + modules.getRowCount() + " " + modules.getPathForRow(0).getLastPathComponent());

            // The repository's view of a zip file shows its entries as a tree.
            ZipContentPanel zip = new ZipContentPanel();
            // The relative name resolves to the zip startClient wrote into tmp.
            zip.showCompressedFileContent(new File("parts.zip"), "application/zip");
            show(zip);
            // Prints the tree of the first JTree found in the panel, starting from its model's
            // root.
            out.println("ZIP: " + treeText((javax.swing.tree.TreeNode) ((javax.swing.JTree) findByClass(zip, javax.swing.JTree.class)).getModel().getRoot()));
        });

        // A test result's EDI view, with the delimiters the user set before: it opens with them, and an escape character
        // changed after a second document reformats that document.
        SwingUtilities.invokeAndWait(() -> {
            // Both settings are written before the panel is created, so the panel finds them as
            // the user's earlier choices.
            WorkSpace.setStringProperty(FileViewerOptions.EDIEscapeCharacters, "\\");
            WorkSpace.setStringProperty(FileViewerOptions.EDISegmentDelimiter, "|");
            EDIXmlPanel edi = new EDIXmlPanel();
            // Two documents in turn; only the second, shown last, is expected in the printed text.
            edi.setData("UNB+1|UNZ+1|", "text/plain");
            edi.setData("UNH+2|UNT+2|", "text/plain");
            ((JComboBox<?>) edi.getToolBarComponents()[2]).setSelectedItem("?");
            // Toolbar component 2 is taken as the escape character box and set to ?; afterwards
            // the segment delimiter setting is printed, which must still be |, then the panel's
            // text with line breaks as /, so two segments read UNH+2|/UNT+2|/.
            out.println("EDI VIEW: " + WorkSpace.getStringProperty(FileViewerOptions.EDISegmentDelimiter) + " " + edi.getText().replace("\n", "/"));
        });

        // The main window's background with the user's folder of login pictures (which holds a note too), then, with the
        // slideshow stopped, with a background image file that holds no picture; the settings are set back after.
        SwingUtilities.invokeAndWait(() -> {
            // Both settings are read and their values kept first, so the finally can put them back
            // whatever happens in between.
            IBISProperty folder = WorkSpace.getProperty(SystemUserOptions.LoginBackgroundImages);
            IBISProperty file = WorkSpace.getProperty(SystemUserOptions.BackgroundImage);
            Object folderBefore = folder.getValue();
            Object fileBefore = file.getValue();
            // Absolute paths into tmp, for the folder with the picture and the note, and for the
            // image file that holds no picture.
            folder.setValue(new File("pictures").getAbsolutePath());
            file.setValue(new File("wall.png").getAbsolutePath());
            try {
                IBISFadingPanel background = new IBISFadingPanel();
                background.setSize(200, 100);
                BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
                // The first paint draws from the folder; setDefaultBackgroundImage then switches
                // to the file setting, and the second paint draws from it.
                background.paint(image.getGraphics());
                background.setDefaultBackgroundImage();
                background.paint(image.getGraphics());
                out.println("BACKGROUND: drawn from the folder, then from the file");
            } catch (RuntimeException e) {
                out.println("BACKGROUND: " + e);
            } finally {
                // Restored even after an exception, so later steps and settings see the user's
                // original values.
                folder.setValue(folderBefore);
                file.setValue(fileBefore);
            }
        });

        // The XML editor by its key (Ctrl+Shift+X); its XML panel opens the user's files. A schema shows in the XSD
        // editor, which checks it against the schema for schemas; a document is checked against the schema it names.
        XMLEditorDialog editor = (XMLEditorDialog) pressKeys(w -> w instanceof XMLEditorDialog, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_X);
        // The XML editor came from Ctrl+Shift+X sent by pressKeys to the focused login dialog,
        // with server messages closed on the way. XsdEditor keeps its error label private, so it
        // is read through reflection; setAccessible lets the get below succeed instead of throwing
        // IllegalAccessException.
        java.lang.reflect.Field errorLabel = XsdEditor.class.getDeclaredField("_errorLabel");
        errorLabel.setAccessible(true);
        for (String file : new String[] { "order.xsd", "bad.xsd" }) {
            SwingUtilities.invokeAndWait(() -> {
                // Opening a file replaces what the editor shows; for a schema, getView is expected
                // to report the schema view.
                editor.xmlEditor.open(new File(file).getAbsolutePath());
                try {
                    out.println("XSD EDITOR: " + file + " " + editor.xmlEditor.getView() + " errors shown "
                        + ((Component) errorLabel.get(editor.xmlEditor.getSchemaComponent())).isVisible());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        // A schema whose simple type is a union, the type picked in the XSD editor's types tree: its form shows.
        Files.writeString(Path.of("size.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:simpleType name='size'><xs:union memberTypes='xs:int xs:string'/></xs:simpleType></xs:schema>");
        SwingUtilities.invokeAndWait(() -> {
            editor.xmlEditor.open(new File("size.xsd").getAbsolutePath());
            javax.swing.JTree types = editor.xmlEditor.getSchemaComponent().getXsdTypesTree();
            for (int row = 0; row < types.getRowCount(); row++) {
                Object node = types.getPathForRow(row).getLastPathComponent();
                // Searches every visible row for a node whose XSD bit is named size, skipping
                // nodes without a bit; if several matched, the last stays selected.
                if (node instanceof com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode
                    && ((com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode) node).getXsdBit() != null
                    && "size".equals(((com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode) node).getXsdBit().getName())) {
                    types.setSelectionRow(row);
                }
            }
            // Selecting the type builds its form; a null here means no field named base was found.
            JTextComponent base = (JTextComponent) find(editor.xmlEditor.getSchemaComponent(), "base");
            out.println("XSD UNION TYPE: " + (base == null ? "no form" : "form, base '" + base.getText() + "'"));
        });
        // Opening order.xml fills the tree later, so the driver polls until the root has a child
        // before reading the error.
        SwingUtilities.invokeAndWait(() -> editor.xmlEditor.open(new File("order.xml").getAbsolutePath()));
        waitFor(() -> ((XmlTreeNode) editor.xmlEditor.getTreeComponent().getTreeModel().getRoot()).getChildCount() > 0);
        // Child 0 of the tree model's root carries the error for the document; it is markup, and
        // the replaceAll removes every tag.
        SwingUtilities.invokeAndWait(() -> out.println("XML PANEL: order.xml "
            + ((XmlTreeNode) ((XmlTreeNode) editor.xmlEditor.getTreeComponent().getTreeModel().getRoot()).getChildAt(0)).getError()
                .replaceAll("<[^>]*>", "")));

        // In the XML editor's tree, a namespace removed (as by Delete) comes back by Ctrl+Z and goes again by Ctrl+Y.
        SwingUtilities.invokeAndWait(() -> {
            try {
                editor.xmlEditor.setDocument(DocumentHelper.parseText("<r><a xmlns:p='urn:p'/><b/></r>"));
                // With attributes shown as rows, the namespace declaration on a becomes a child
                // row of a.
                editor.xmlEditor.getTreeComponent().getTreeModel().setAttributesAsRows(true);
                // Goes from the tree model's root to its child r, then to r's first child a; a's
                // first child row is the xmlns:p declaration, which is selected next.
                XmlTreeNode a = (XmlTreeNode) ((XmlTreeNode) editor.xmlEditor.getTreeComponent().getTreeModel().getRoot()).getChildAt(0).getChildAt(0);
                editor.xmlEditor.getTreeComponent().setSelectionPath(new javax.swing.tree.TreePath(((XmlTreeNode) a.getChildAt(0)).getPath()));
                // Removes the selected row, as Delete does.
                editor.xmlEditor.getTreeComponent().remove();
                // Undo and Redo are taken from the dialog root pane's action map and run directly
                // with a null event.
                editor.getRootPane().getActionMap().get("Undo").actionPerformed(null);
                editor.getRootPane().getActionMap().get("Redo").actionPerformed(null);
                // Expected <r><a/><b/></r>: the declaration removed again after Undo brought it
                // back.
                out.println("XML NAMESPACE REDONE: " + editor.xmlEditor.getDocument().getRootElement().asXML());
            } catch (Exception e) {
                out.println("XML NAMESPACE REDONE: " + e);
            }
        });

        // With the XML editor read-only, Ctrl+X on a row of its tree leaves the document as it is.
        SwingUtilities.invokeAndWait(() -> {
            try {
                editor.xmlEditor.setDocument(DocumentHelper.parseText("<r><a/><b/></r>"));
            } catch (org.dom4j.DocumentException e) {
                throw new IllegalStateException(e);
            }
            // The editor is made read-only only after the document is set.
            editor.xmlEditor.setEditable(false);
            editor.xmlEditor.getTreeComponent().expandRow(0);
            editor.xmlEditor.getTreeComponent().setSelectionRow(1);
            // Row 1, after expanding row 0, is the first child a; the tree's action map is keyed
            // by the KeyEvent code VK_X, and the action runs with a null event.
            editor.xmlEditor.getTreeComponent().getActionMap().get(KeyEvent.VK_X).actionPerformed(null);
            String after = editor.xmlEditor.getDocument().getRootElement().asXML();
            // Prints the XML itself when it changed, so a failure shows what the cut did to the
            // document.
            out.println("XML READ-ONLY CUT: " + (after.equals("<r><a/><b/></r>") ? "document kept" : after));
        });

        // An XML dialog for valid XML only, as the task list opens it for its predicates: OK on text with a mistake is
        // refused and the dialog stays; Cancel then closes it.
        java.util.concurrent.CompletableFuture<Void> xmlDialogClosed = new java.util.concurrent.CompletableFuture<>();
        // Shown from invokeLater because a modal setVisible blocks; the future completes only
        // after OK or Cancel has closed the dialog, and the driver waits on it further down.
        SwingUtilities.invokeLater(() -> {
            XmlPanelDialog dialog = new XmlPanelDialog();
            dialog.setAllowOnlyValidXMLResult(true);
            dialog.setVisible(true); // modal: OK or Cancel has closed it when it returns
            xmlDialogClosed.complete(null);
        });
        // Closes message boxes of the missing server that come up before the XML dialog, then
        // returns the dialog.
        Window xmlDialog = waitForWindowClosingMessages(w -> w instanceof XmlPanelDialog);
        SwingUtilities.invokeAndWait(() -> {
            ((XmlPanelDialog) xmlDialog).setText("<predicates><a></predicates>");
            ((AbstractButton) find(xmlDialog, "Ok")).doClick();
        });
        // Read in its own invokeAndWait, after the OK click has been handled; a dialog still
        // showing means OK was refused.
        SwingUtilities.invokeAndWait(() -> out.println("XML DIALOG OK: " + (xmlDialog.isShowing() ? "refused" : "taken")));
        // Cancel is queued, and get waits up to 120 seconds for the modal call to return; a
        // TimeoutException would end the run.
        SwingUtilities.invokeLater(((AbstractButton) find(xmlDialog, "Cancel"))::doClick);
        xmlDialogClosed.get(120, TimeUnit.SECONDS);

        SwingUtilities.invokeAndWait(() -> {
            // A XUL form runs its BeanShell script on its components; an image given only a height in percent keeps its
            // proportions; Back on the start panel leaves that panel shown.
            Form form = new Form();
            // The panel the form fills; its visible child is read after Back to see which panel is
            // shown.
            JPanel formPanel = new JPanel();
            try {
                // Start panel P holds the text field Name, the image Logo at height 50%, the Back
                // button calling back() and a script that sets Name; panel Q follows.
                form.showForm(formPanel, DocumentHelper.parseText("<Form><Panel name='P' start='true'><TextField name='Name'/>"
                    + "<Image name='Logo' height='50%'/><Button name='Back' event='back()' label='Back'/>"
                    + "<Script>Name.setText(\"set by \" + \"script\");</Script></Panel><Panel name='Q'/></Form>"));
            } catch (org.dom4j.DocumentException e) {
                throw new IllegalStateException(e);
            }
            // The text proves the script ran when showForm built the panel.
            out.println("XUL: " + ((JTextComponent) form.getByName("Name")).getText());
            // Logo has no source, so its icon is the default one, which must stay square at the
            // reduced height.
            javax.swing.Icon logo = ((JLabel) form.getByName("Logo")).getIcon(); // the default icon, square, at half its height
            out.println("XUL IMAGE: " + logo.getIconWidth() + "x" + logo.getIconHeight());
            ((AbstractButton) form.getByName("Back")).doClick();
            Component shown = null;
            for (Component card : formPanel.getComponents()) {
                // Keeps the last visible child of formPanel as the card shown; null if none is
                // visible.
                shown = card.isVisible() ? card : shown;
            }
            // isDescendingFrom is also true when P itself is the card shown; a null card gives
            // false.
            out.println("XUL BACK: " + (SwingUtilities.isDescendingFrom((Component) form.getPanels().get("P"), shown) ? "P" : "not P"));
        });

        // A new Security Token Service module "OrderSTS" in its module wizard: the WSDL's root, service and port take the
        // module's name; the service renamed in the panel's field renames the root too, down to the WSDL it saves.
        java.util.concurrent.CompletableFuture<Void> sts = new java.util.concurrent.CompletableFuture<>();
        // Runs from invokeLater because building the panel may raise message boxes of the missing
        // server, which would block invokeAndWait; the future marks the end of the step.
        SwingUtilities.invokeLater(() -> {
            try {
                ModulePropertyHandler module = new ModulePropertyHandler();
                // The module's name is set before the panel is added, so the new WSDL is named
                // after it.
                module.setProperty("module_name", "OrderSTS");
                SecurityTokenServicePanel panel = new SecurityTokenServicePanel();
                // NEW mode is the wizard of a module being created; addPanel ties the panel to
                // this wizard, which getWizard gives back below.
                new ModuleEditorWizard(module, WizardMode.NEW).addPanel(SecurityTokenServicePanel.class.getName(), panel);
                // Called in this order before the panel is shown and its XML panel read.
                panel.initialize();
                panel.prepareBeforeShow();
                show(panel.getWizard());
                out.println("STS NEW: " + wsdlNames(((XmlPanel) findByClass(panel, XmlPanel.class)).getDocument()));
                ((JTextComponent) find(panel, "ServiceName")).setText("BillingSTS");
                ((AbstractButton) find(panel, "WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.velnonexISAuthentication")).doClick();
                // Saves only when validation reports no errors; otherwise no STS SAVED line is
                // printed and the test fails on its absence.
                if (!panel.validatePanel().existErrors()) {
                    panel.savePanel();
                    // The saved WSDL is read back as text from the module's property and parsed
                    // again to print its names.
                    out.println("STS SAVED: " + wsdlNames(DocumentHelper.parseText(module.getProperty(SecurityTokenServicePanel.Property.STSWsdlData))));
                }
            } catch (org.dom4j.DocumentException e) {
                e.printStackTrace(out);
            }
            sts.complete(null);
        });
        // The test ignores the window and is true for any showing window once the future is done;
        // until then it clicks OK on each message box that comes up.
        waitForWindowClosingMessages(w -> sts.isDone()); // the XML panel's application profiles

        // A Remote Connector module with a client key, its wizard page opened again and saved without a new key.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // An in-memory JKS store with one key entry under the panel's SSL alias, guarded
                // by that alias as password; TestKeys supplies the key pair and certificate.
                java.security.KeyStore key = java.security.KeyStore.getInstance("JKS");
                key.load(null, null);
                TestKeys keys = new TestKeys("OrderRC");
                key.setKeyEntry(SecureRemoteConnectorPanel.SSL_ALIAS, keys.keys.getPrivate(), SecureRemoteConnectorPanel.SSL_ALIAS.toCharArray(),
                    new java.security.cert.Certificate[] { keys.certificate });
                ModulePropertyHandler module = new ModulePropertyHandler();
                module.setProperty("module_name", "OrderRC");
                module.setProperty(SecureRemoteConnectorPanel.REMOTE_CONNECTOR_URL, "https://127.0.0.1:8585/rc");
                module.setProperty(SecureRemoteConnectorPanel.SSL_KEYSTORE_REMOTE_CONNECTOR, "stored");
                module.setProperty(new KeyStoreProperty(SecureRemoteConnectorPanel.SSL_KEY_REMOTE_CONNECTOR, key));
                SecureRemoteConnectorPanel panel = new SecureRemoteConnectorPanel("", false);
                // EDIT mode, the case of a page opened again on an existing module.
                new ModuleEditorWizard(module, WizardMode.EDIT).addPanel(SecureRemoteConnectorPanel.class.getName(), panel);
                panel.initialize();
                panel.prepareBeforeShow();
                // Saved with no new key chosen; the KeyStoreProperty read back must still hold a
                // key entry under the alias.
                panel.savePanel();
                out.println("REMOTE CONNECTOR KEY KEPT: " + ((KeyStoreProperty) module.get(SecureRemoteConnectorPanel.SSL_KEY_REMOTE_CONNECTOR))
                    .getKeyStore().isKeyEntry(SecureRemoteConnectorPanel.SSL_ALIAS));
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        });

        // A provided web service whose clients log in by an alias: saved from its Extended page, the alias stays chosen.
        java.util.concurrent.CompletableFuture<Void> endpointSaved = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                com.velnonex.ibis.utils.IBISPropertyHandler endpoint = new com.velnonex.ibis.utils.IBISPropertyHandler();
                endpoint.setProperty("ListenerConnector", true);
                // An RPC-literal WSDL with one operation op, service Orders and port OrdersPort.
                endpoint.setProperty("WsdlData", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' "
                    + "xmlns:tns='urn:orders' xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:orders'>"
                    + "<message name='m'><part name='p' type='xs:string'/></message>"
                    + "<portType name='PT'><operation name='op'><input message='tns:m'/><output message='tns:m'/></operation></portType>"
                    + "<binding name='B' type='tns:PT'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/><operation name='op'>"
                    + "<input><soap:body use='literal' namespace='urn:orders'/></input><output><soap:body use='literal' namespace='urn:orders'/></output>"
                    + "</operation></binding><service name='Orders'><port name='OrdersPort' binding='tns:B'>"
                    + "<soap:address location='http://127.0.0.1/orders'/></port></service></definitions>");
                endpoint.setProperty("Auth", true);
                // Alias login chosen with alias orders; both must survive the save.
                endpoint.setProperty("IsAliasSelected", true);
                endpoint.setProperty("Alias", "orders");
                com.velnonex.ibis.configuration.webservice.endpointeditor.EndpointEditor endpointEditor =
                    new com.velnonex.ibis.configuration.webservice.endpointeditor.EndpointEditor();
                endpointEditor.show(new com.velnonex.ibis.plugins.webservice.WSConnectorDefinedEndpointProperties(endpoint));
                show(endpointEditor);
                ((javax.swing.JTabbedPane) find(endpointEditor, "Main")).setSelectedIndex(3); // Extended
                // save runs while the Extended tab is selected, the case the test is about.
                endpointEditor.save();
                out.println("ENDPOINT ALIAS: " + endpoint.getBoolProperty("IsAliasSelected", false) + " " + endpoint.getProperty("Alias"));
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
            endpointSaved.complete(null);
        });
        // As with the STS step, completes once the future is done, closing message boxes until
        // then.
        waitForWindowClosingMessages(w -> endpointSaved.isDone()); // the XML panels' application profiles

        // A masked static value assigned to a string variable, tested as the assignments dialog tests it: its result
        // shows the value masked on the source side and on the target side.
        java.util.concurrent.CompletableFuture<Void> maskedShown = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue from =
                new com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue("s3cret");
            // The static value is marked as masked, so the test result must show it masked on both
            // sides.
            from.setPasswordOrMaskedString(true);
            com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment assignment = new com.velnonex.ibis.utils.workflow.assignments
                .DefaultSingleAssignment(from, new com.velnonex.ibis.utils.workflow.assignments.to.ToVariable("pw", null, null));
            com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions variables =
                com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory.newInstance(false);
            // Variable pw is defined in the variable definitions the test manager gets, matching
            // the assignment's target.
            variables.put(com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory.newWorkflowVariableDefinitions("pw"));
            com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams params =
                new com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams();
            params.setVariables(variables);
            com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultManager results =
                new com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultManager(params);
            // the dialog's test input as its input panel gives it: an empty data stream in a file
            com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData input = new com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData();
            // The data stream is file-based on stream.txt in tmp; the file itself is not created
            // here.
            input.setDataStream(com.velnonex.ibis.server.utils.assignments.DataStreamWrapper.DataStreamWrapperFactory.createFileBasedInstance(
                new File("stream.txt").getAbsolutePath()));
            results.setInitialExecutionData(input);
            // One assignment, so its result is found at index 0.
            results.setAssignmentsList(java.util.Collections.singletonList(assignment));
            results.updateTestResults();
            com.velnonex.ibis.configuration.workflowtool.assignments.panels.AssignmentTestResultPanel panel =
                new com.velnonex.ibis.configuration.workflowtool.assignments.panels.AssignmentTestResultPanel();
            panel.showResults(assignment, results.getResultData(0));
            show(panel);
            // Each side of the split pane adds its XML panel's text after a space, and a side
            // without one adds nothing, so two masked sides give ' ****** ******'.
            StringBuilder shown = new StringBuilder();
            for (Component side : ((Container) findByClass(panel, javax.swing.JSplitPane.class)).getComponents()) {
                XmlPanel xml = (XmlPanel) findByClass(side, XmlPanel.class);
                shown.append(xml == null ? "" : " " + xml.getText());
            }
            out.println("MASKED ASSIGNMENT:" + shown);
            maskedShown.complete(null);
        });
        waitForWindowClosingMessages(w -> maskedShown.isDone()); // the XML panels' application profiles

        // A technical workflow whose join takes a line from a module, then one from a scope handler: Connect from the
        // join to a Compensate module draws the line, as the join is reached through the scope.
        java.util.concurrent.CompletableFuture<Integer> compensateLines = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTestImgGen twf = new com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTestImgGen();
            // Module type and name per step: Receive, Handler and Join are Assign modules, Undo
            // the Compensate module.
            String[][] steps = { { "Assign", "Receive" }, { "Assign", "Handler" }, { "Assign", "Join" }, { "Compensate", "Undo" } };
            List<com.velnonex.ibis.configuration.workflowtool.designer.DrawElement> modules = new ArrayList<>();
            for (String[] step : steps) {
                // Each module's properties start from its type in the Workflow Controls group, and
                // its data is registered with LocalModules so the draw element finds it by module
                // key.
                com.velnonex.ibis.configuration.module.ModuleData data = new com.velnonex.ibis.configuration.module.ModuleData(
                    ModulePropertyHandler.getInitializedModulePropertyHandler("Workflow Controls", step[0]));
                data.setModuleName(step[1]);
                com.velnonex.ibis.configuration.module.LocalModules.getInstance().addModuleData(data);
                com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue value = new com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue(
                    com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
                value.setModuleKey(data.getModuleKey());
                // Modules are placed in a row 100 pixels apart, at x 10, 110, 210 and 310.
                modules.add(new com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule(new java.awt.Point(10 + 100 * modules.size(), 10)));
                modules.get(modules.size() - 1).setDrawElementValue(value);
                twf.getModel().add(modules.get(modules.size() - 1));
            }
            // Receive reaches Join by a module transition, Handler by a scope transition.
            twf.getModel().add(new com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition(modules.get(0), modules.get(2)));
            twf.getModel().add(new com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition(modules.get(1), modules.get(2)));
            try {
                // Connecting Join to Undo must add one line to the two transitions, giving 3; a
                // refused line raises a warning, which the wait below closes.
                new com.velnonex.ibis.configuration.workflowtool.twf.actions.ConnectModulesAction(twf, modules.get(2), modules.get(3)).perform(null);
            } catch (Exception e) {
                e.printStackTrace(out);
            }
            // The count is taken even after an exception, so a refused or failed connect shows as
            // 2 lines.
            compensateLines.complete(twf.getModel().getConnectionLines().size());
        });
        waitForWindowClosingMessages(w -> compensateLines.isDone()); // the warning of a line refused
        out.println("COMPENSATE LINES: " + compensateLines.get());

        // A communication cloud that has a description but no partner management yet: Edit partner management on it opens
        // the settings dialog, which Cancel closes once the question is answered.
        java.util.concurrent.CompletableFuture<String> partnerManagement = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud cloud =
                    new com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud(new java.awt.Point(50, 50));
                com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue value =
                    new com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue();
                // The cloud's only property is its description; it has no partner management
                // settings yet.
                value.getProperties().setProperty(new com.velnonex.ibis.utils.property.type.StringProperty("Description", "Order partners"));
                cloud.setDrawElementValue(value);
                com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramViewImgGen diagram =
                    new com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramViewImgGen();
                diagram.getModel().add(cloud);
                // perform blocks while the modal settings dialog is open, so closed is only
                // recorded after the dialog has gone; an exception's text is recorded instead.
                new com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.EditPartnerManagementSettingsAction(diagram, cloud).perform(null);
                partnerManagement.complete("closed");
            } catch (Exception e) {
                partnerManagement.complete(e.toString());
            }
        });
        // Stops at the settings dialog, or at once on any showing window when perform already
        // finished or threw.
        Window partners = waitForWindow(w -> partnerManagement.isDone()
            || w instanceof com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.EditPartnerManagementSettingsDialog);
        // Only when the dialog really opened is opens printed and Cancel clicked; otherwise the
        // future's text is printed below without it.
        if (!partnerManagement.isDone()) {
            out.println("PARTNER MANAGEMENT: opens");
            SwingUtilities.invokeLater(((AbstractButton) find(partners, "Cancel"))::doClick);
        }
        waitForWindowClosingMessages(w -> partnerManagement.isDone()); // the question whether to close
        out.println("PARTNER MANAGEMENT: " + partnerManagement.get());

        // Settings, through the Preferences menu's action: edits of settings not yet read in the session; an
        // auto-save interval of 0 is refused on OK, and Cancel keeps everything as it was.
        out.println("SETTINGS KEYS SHOWN: " + editSettings(main, 7, 0, "Ok"));
        // The keys shown by the OK run were printed just above, from editSettings's return value;
        // the settings are then read back by name from WorkSpace.
        out.println("SETTINGS OK: RememberServerURLs=" + WorkSpace.getProperty(SystemUserOptions.RememberServerURLs.getName())
            + " ArtifactsAutoSaveInterval=" + WorkSpace.getProperty(SystemUserOptions.ArtifactsAutoSaveInterval.getName()));
        // The Cancel run sets 9 and 5, which must not be stored; its list of keys is not printed.
        editSettings(main, 9, 5, "Cancel");
        out.println("SETTINGS CANCEL: RememberServerURLs=" + WorkSpace.getProperty(SystemUserOptions.RememberServerURLs.getName())
            + " ArtifactsAutoSaveInterval=" + WorkSpace.getProperty(SystemUserOptions.ArtifactsAutoSaveInterval.getName()));

        SwingUtilities.invokeAndWait(() -> {
            // A connection's SSL settings opened and taken unchanged keep the files of the server truststore, the
            // client keystore and the HSM truststore.
            try {
                // One in-memory JKS with a server certificate serves as server truststore, client
                // keystore and HSM truststore, each tied to a file name in tmp; the files are
                // never written.
                java.security.KeyStore store = java.security.KeyStore.getInstance("JKS");
                store.load(null, null);
                store.setCertificateEntry("server", new TestKeys("OrderServer").certificate);
                com.velnonex.ibis.configuration.utils.SSLConnectionData stored = new com.velnonex.ibis.configuration.utils.SSLConnectionData();
                stored.setServerAuth(true);
                stored.setServerAliasOption("keyFile");
                stored.setServerTrustStoreFile(new File("server.jks"));
                stored.setServerTrustStore(store);
                stored.setClientAuth(true);
                stored.setClientAliasOption("keyFile");
                stored.setClientKeyStoreFile(new File("client.jks"));
                stored.setClientKeyStore(store);
                stored.setClientHSMAuth(true);
                stored.setHsmTrustStoreFile(new File("hsm.jks"));
                stored.setTrustStoreHSM(store);
                com.velnonex.ibis.configuration.ui.panels.security.ChooseSSLAuthenticationByServerOrClientPanel ssl =
                    new com.velnonex.ibis.configuration.ui.panels.security.ChooseSSLAuthenticationByServerOrClientPanel(true, true, true, false, false);
                // prepareComponents loads the stored data into the panel, and getConnectionData
                // builds new data from the panel, whose file names must match those given.
                ssl.prepareComponents(stored);
                com.velnonex.ibis.configuration.utils.SSLConnectionData saved = (com.velnonex.ibis.configuration.utils.SSLConnectionData) ssl.getConnectionData();
                out.println("SSL FILES: " + saved.getServerTrustStoreFile() + " " + saved.getClientKeyStoreFile() + " " + saved.getHsmTrustStoreFile());
            } catch (Exception e) {
                e.printStackTrace(out);
            }

            // A click below the last row of a check list, and of a form's list with check boxes, checks no entry.
            com.velnonex.ibis.configuration.ui.list.checklist.CheckList checks = new com.velnonex.ibis.configuration.ui.list.checklist.CheckList();
            // Two unchecked entries in each list, so row 1 is the last one.
            checks.addItem("Orders", false);
            checks.addItem("Invoices", false);
            com.velnonex.ibis.configuration.form.XulList formList = new com.velnonex.ibis.configuration.form.XulList(true);
            formList.getXulListModel().addElement(new com.velnonex.ibis.configuration.form.XulListValue("Orders"));
            formList.getXulListModel().addElement(new com.velnonex.ibis.configuration.form.XulListValue("Invoices"));
            for (javax.swing.JList<?> list : new javax.swing.JList<?>[] { checks, formList }) {
                // The click point is 5 pixels right of the last row's left edge and three row
                // heights below its top, past the list's end: with rows 18 pixels high, row 1
                // spans 18 to 36 and the click is at 72.
                java.awt.Rectangle last = list.getCellBounds(1, 1);
                // Press, release and click are sent in this order, as a real mouse click produces
                // them.
                for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED, java.awt.event.MouseEvent.MOUSE_CLICKED }) {
                    list.dispatchEvent(new java.awt.event.MouseEvent(list, id, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, last.x + 5,
                        last.y + 3 * last.height, 1, false, java.awt.event.MouseEvent.BUTTON1));
                }
            }
            out.println("CHECK LISTS BELOW LAST ROW: "
                + ((com.velnonex.ibis.configuration.ui.list.checklist.CheckListItem) checks.getModel().getElementAt(1)).isSelected() + " "
                + ((com.velnonex.ibis.configuration.form.XulListValue) formList.getModel().getElementAt(1)).isSelected());
        });
        // The shipped profiles' process role bpcadmin, renamed through its edit action and dialog, keeps its comment.
        BasePanel.myProfileEngine = new ClientProfileEngine();
        // A fresh profile engine in BasePanel's static field is filled from the shipped
        // profile.xml before the role tree reads it.
        try (InputStream in = WorkbenchStartTest.class.getResourceAsStream("/ibis_root/conf/profile.xml")) {
            BasePanel.myProfileEngine.setProfilesFromXMLString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        java.util.concurrent.CompletableFuture<String> renamed = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                // editNode opens the modal rename dialog and returns once it closes; the comment
                // is then looked up under the new name bpcengine.
                new ProcessRolesTree().getEditSelectedNodeAction().editNode(new RoleTreeNode("", "bpcadmin", ""));
                renamed.complete(BasePanel.myProfileEngine.getProcessProfileComment("bpcengine"));
            } catch (Exception e) {
                renamed.completeExceptionally(e);
            }
        });
        // The rename dialog is recognized by its ProcessRoleName field rather than by its class.
        Window rename = waitForWindow(w -> find(w, "ProcessRoleName") != null);
        set(rename, "ProcessRoleName", "bpcengine");
        SwingUtilities.invokeLater(((AbstractButton) find(rename, "Ok"))::doClick);
        // Waits up to 120 seconds; an exception inside editNode makes get throw and ends the run.
        out.println("ROLE RENAMED: comment " + renamed.get(120, TimeUnit.SECONDS));

        // A log view menu longer than its page, opened, closed and opened again, still scrolls down to its last item.
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JMenu logs = new javax.swing.JMenu("View");
            for (int i = 0; i < 30; i++) {
                logs.add(new javax.swing.JMenuItem("Log " + i));
            }
            // 30 items with a scroller of 10 visible ones, so 20 items lie below the first page.
            IBISMenuScroller.setScrollerFor(logs, 10);
            javax.swing.JPopupMenu page = logs.getPopupMenu();
            page.show(main, 0, 0);
            page.setVisible(false);
            // The second showing is the one tested, after the menu was already shown and hidden
            // once.
            page.show(main, 0, 0);
            // 30 wheel steps of one unit, more than the 20 items below the first page, so the menu
            // ends scrolled as far down as it goes.
            for (int i = 0; i < 30; i++) {
                page.dispatchEvent(new java.awt.event.MouseWheelEvent(page, java.awt.event.MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false,
                    java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
            }
            // The component before the last one in the popup is read, and its text must be the
            // final item, Log 29.
            out.println("LOG MENU: ends with " + ((javax.swing.JMenuItem) page.getComponent(page.getComponentCount() - 2)).getText());
            // Hidden so the popup does not stay over the main window during later steps.
            page.setVisible(false);
        });
        // The property sheet's editors give back what their property takes: a file size of four digits, and a number
        // field the user emptied.
        SwingUtilities.invokeAndWait(() -> {
            com.velnonex.ibis.configuration.utils.property.editor.FileSizeEditor size = new com.velnonex.ibis.configuration.utils.property.editor.FileSizeEditor();
            size.setValue("2048KB");
            // stored hands the editor's value to a fresh FileSizeProperty whose default is 10MB
            // and prints what the property then holds.
            out.println("FILE SIZE: " + stored(new com.velnonex.ibis.utils.property.type.FileSizeProperty("MaxSize", "10MB"), size.getValue()));
            com.velnonex.ibis.configuration.utils.property.editor.DoubleEditor number = new com.velnonex.ibis.configuration.utils.property.editor.DoubleEditor();
            number.setValue(2.5);
            ((JTextComponent) number.getCustomEditor()).setText("");
            // After the editor's text is emptied, its value goes to a DoubleProperty holding 2.5,
            // which must still print 2.5.
            out.println("NUMBER EMPTIED: " + stored(new com.velnonex.ibis.utils.property.type.DoubleProperty("Factor", 2.5), number.getValue()));
        });

        // A property sheet's integer cell left with text that is no number keeps its value.
        SwingUtilities.invokeAndWait(() -> {
            com.velnonex.ibis.utils.property.type.IntegerProperty retries = new com.velnonex.ibis.utils.property.type.IntegerProperty("Retries");
            retries.setValue(5);
            IBISPropertySheetPanel sheet = new IBISPropertySheetPanel();
            // The sheet's only property, so its value cell is row 0, column 1.
            sheet.setProperties(new com.l2fprod.common.propertysheet.Property[] { retries });
            show(sheet);
            sheet.getTable().editCellAt(0, 1);
            ((JTextComponent) sheet.getTable().getEditorComponent()).setText("five");
            try {
                // Ending the edit with text that is no number must leave the property at 5; an
                // exception is printed as the marker instead of ending the run.
                sheet.getTable().getCellEditor().stopCellEditing();
                out.println("INTEGER CELL: " + retries.getValue());
            } catch (RuntimeException e) {
                out.println("INTEGER CELL: " + e);
            }
        });

        // The tasklists' dialog, opened by the property sheet cell's button, writes back the first tasklist renamed in it.
        com.velnonex.ibis.utils.property.type.TasklistsProperty tasklists = new com.velnonex.ibis.utils.property.type.TasklistsProperty("Tasklists");
        // The list carries the editor component out of the lambda, which can only capture
        // effectively final locals.
        List<Component> tasklistsCell = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            Element lists = DocumentHelper.createElement("Tasklists");
            lists.add(com.velnonex.ibis.utils.property.type.TasklistsProperty.createTasklistElement("tasklist", "Tasklist"));
            lists.add(com.velnonex.ibis.utils.property.type.TasklistsProperty.createTasklistElement("tasklist_2", "Second"));
            // Two tasklist elements built by the property's own factory method make up the
            // property's value.
            tasklists.setValue(lists);
            IBISPropertySheetPanel sheet = new IBISPropertySheetPanel();
            sheet.setProperties(new com.l2fprod.common.propertysheet.Property[] { tasklists });
            show(sheet);
            sheet.getTable().editCellAt(0, 1);
            tasklistsCell.add(sheet.getTable().getEditorComponent());
        });
        // The cell editor's ComplexEdit button opens the modal tasklists dialog, hence
        // invokeLater.
        SwingUtilities.invokeLater(((AbstractButton) find(tasklistsCell.get(0), "ComplexEdit"))::doClick);
        // Matched by the end of its nested class name, as TasklistDialog is not reachable here as
        // a type.
        Window tasklistsDialog = waitForWindowClosingMessages(w -> w.getClass().getName().endsWith("$TasklistDialog"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((javax.swing.JTable) findByClass(tasklistsDialog, Class.forName(com.velnonex.ibis.configuration.utils.property.editor.TasklistsEditor.class
                    .getName() + "$TasklistDialog$EntriesTable"))).setRowSelectionInterval(0, 0);
            } catch (ClassNotFoundException e) {
                // The nested EntriesTable class is looked up by name, since it cannot be
                // referenced as a type here.
                throw new IllegalStateException(e);
            }
            ((JTextComponent) find(tasklistsDialog, "Name")).setText("Orders");
        });
        SwingUtilities.invokeLater(((AbstractButton) find(tasklistsDialog, "Ok"))::doClick);
        // Polls until the dialog is hidden, so its OK has written the value back before it is
        // read.
        waitFor(() -> !tasklistsDialog.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            StringBuilder names = new StringBuilder("TASKLISTS:");
            // Prints the name attribute of each Tasklist child of the property's value, in
            // document order.
            for (Object tasklist : ((Element) tasklists.getValue()).elements("Tasklist")) {
                names.append(' ').append(((Element) tasklist).attributeValue("name"));
            }
            out.println(names);
        });

        // A tree table, as the rule dialogs list the server's rules: the row selected is the row read back.
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.tree.DefaultMutableTreeNode rules = new javax.swing.tree.DefaultMutableTreeNode("Rules");
            rules.add(new javax.swing.tree.DefaultMutableTreeNode("EDIFACT"));
            rules.add(new javax.swing.tree.DefaultMutableTreeNode("X12"));
            com.velnonex.ibis.configuration.utils.treetable.JTreeTable table = new com.velnonex.ibis.configuration.utils.treetable.JTreeTable(
                new com.velnonex.ibis.configuration.utils.treetable.DynamicTreeTableModel(rules, new String[] { "Standard" }, new String[] { "toString" },
                    null, new Class[] { com.velnonex.ibis.configuration.utils.treetable.TreeTableModel.class }));
            show(table);
            table.setRowSelectionInterval(1, 1);
            // Selecting table row 1 must select the tree path from Rules to EDIFACT; both are
            // printed.
            out.println("TREE TABLE: " + java.util.Arrays.toString(table.getSelectedRows()) + " " + table.getTree().getSelectionPath());
        });
    }

    /** The property's value once it has taken the given one, or what it threw. */
    private static String stored(IBISProperty property, Object value) {
        try {
            property.setValue(value);
            // String.valueOf prints null for a property with no value instead of throwing.
            return String.valueOf(property.getValue());
        } catch (RuntimeException e) {
            return e.toString();
        }
    }

    /**
     * Opens Preferences, sets the two settings on its first page (General), clicks each page of its tree and leaves it
     * by the named button; returns the keys its sheets showed as names or descriptions instead of their texts.
     */
    private static String editSettings(JFrame main, int rememberServerURLs, long autoSaveInterval, String button) throws Exception {
        // Completes when the action returns, which happens only after the modal dialog has closed
        // and the edits were stored.
        java.util.concurrent.CompletableFuture<Void> closed = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // Runs from invokeLater because the action shows a modal dialog and blocks until it
            // closes.
            new ShowClientConfigurationDialogAction(main).actionPerformed(null); // stores the edits once the modal dialog is gone
            closed.complete(null);
        });
        Window settings = waitForWindow(w -> w instanceof ConfigurationDialog);
        // The panel's property sheet is private, so reflection reads it from the panel named
        // ClientConfiguration.
        java.lang.reflect.Field sheet = ClientConfigurationPanel.class.getDeclaredField("propertySheetPanel");
        sheet.setAccessible(true);
        java.util.concurrent.atomic.AtomicInteger edited = new java.util.concurrent.atomic.AtomicInteger();
        // Each poll runs on the event thread and sets every matching property on the General
        // sheet; polling ends when the count of settings set is exactly 2.
        waitFor(() -> { // the first page fills the sheet once the dialog has laid out
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        for (IBISProperty property : ((IBISPropertySheetPanel) sheet.get(find(settings, "ClientConfiguration"))).getIBISProperties()) {
                            if (property.getName().equals(SystemUserOptions.RememberServerURLs.getName())) {
                                property.setValue(rememberServerURLs);
                                edited.incrementAndGet();
                            } else if (property.getName().equals(SystemUserOptions.ArtifactsAutoSaveInterval.getName())) {
                                property.setValue(autoSaveInterval);
                                edited.incrementAndGet();
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return edited.get() == 2;
        });
        List<String> keys = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JTree tree = (javax.swing.JTree) findByClass(settings, ClientConfigurationTree.class);
            // One table is found and used for every page, so selecting a tree row must refill it
            // with that page's properties.
            IBISPropertySheetTable table = (IBISPropertySheetTable) findByClass(settings, IBISPropertySheetTable.class);
            for (int page = 0; page < tree.getRowCount(); page++) {
                tree.setSelectionRow(page);
                for (int row = 0; row < table.getRowCount(); row++) {
                    IBISProperty property = (IBISProperty) table.getSheetModel().getPropertySheetElement(row).getProperty();
                    // The name column's text as the renderer prepares it for this row.
                    String name = ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 0), row, 0)).getText();
                    // The raw display name counts as the key, or the property's name when no
                    // display name is set.
                    String key = property.getRawDisplayName() == null ? property.getName() : property.getRawDisplayName();
                    // A key counts as shown when the rendered name equals it, or when a raw short
                    // description exists and the short description comes back unchanged from it.
                    if (name.equals(key) || property.getRawShortDescription() != null
                        && property.getShortDescription().equals(property.getRawShortDescription())) {
                        keys.add(key);
                    }
                }
            }
        });
        SwingUtilities.invokeLater(((AbstractButton) find(settings, button))::doClick);
        if (button.equals("Cancel")) { // asks whether to close
            // The closing question is found by its Yes button; Yes lets the dialog close without
            // storing the edits.
            Window question = waitForWindow(w -> find(w, "MessageDialog:YesButton") != null);
            SwingUtilities.invokeLater(((AbstractButton) find(question, "MessageDialog:YesButton"))::doClick);
        }
        // Waits up to 120 seconds for the action to return, so the edits are stored, or dropped,
        // before the settings are read.
        closed.get(120, TimeUnit.SECONDS);
        // none when every name and description was shown as text.
        return keys.isEmpty() ? "none" : String.join(" ", keys);
    }

    /** The client tools and their data files, each opened as the user opens it. */
    private static void tools(JFrame main, java.io.PrintStream out) throws Exception {
        // The XSLT editor by its key (Shift+Alt+X): a source and a script, then its Run button; the result tab shows
        // the output. Without a server the editor has no template to start from and says so.
        XSLTEditorDialog xslt = (XSLTEditorDialog) pressKeys(w -> w instanceof XSLTEditorDialog, KeyEvent.VK_SHIFT, KeyEvent.VK_ALT, KeyEvent.VK_X);
        // The XSLT editor came from Shift+Alt+X sent by pressKeys, with message boxes closed on
        // the way.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Quantities 2 and 3, which the stylesheet sums, so the result expected is
                // <total>5</total>.
                xslt.setSourceDocument(DocumentHelper.parseText("<order><item qty='2'/><item qty='3'/></order>"));
            } catch (org.dom4j.DocumentException e) {
                throw new IllegalStateException(e);
            }
            xslt.getMapperPanel().getScriptPanel().setText("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><total><xsl:value-of select='sum(order/item/@qty)'/></total></xsl:template></xsl:stylesheet>");
        });
        // Run is queued, as the transform may raise message boxes; the result is then polled for.
        SwingUtilities.invokeLater(((AbstractButton) find(xslt, "startXsltProcessButton"))::doClick);
        // Done once the result panel holds a document with a root element.
        waitFor(() -> {
            Document result = xslt.getMapperPanel().getResultPanel().getXmlPanel().getDocument();
            return result != null && result.getRootElement() != null;
        });
        out.println("XSLT EDITOR: " + xslt.getMapperPanel().getResultPanel().getXmlPanel().getDocument().getRootElement().asXML());

        // The XSLT editor's command dialog edits a for-each and gives it back with its attributes.
        Element forEach = DocumentHelper.createElement(org.dom4j.QName.get("for-each", "xsl", "http://www.w3.org/1999/XSL/Transform"));
        // An xsl:for-each in the XSLT namespace with select order/item, handed to the dialog as
        // the command to edit.
        forEach.addAttribute("select", "order/item");
        XsltCommandsDialog commands = new XsltCommandsDialog(main, null);
        java.util.concurrent.CompletableFuture<Element> command = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // The command and version 3.0 are set before the modal dialog shows.
            commands.setCommand(forEach, "3.0");
            commands.setVisible(true); // modal: OK has finished when it returns
            command.complete(commands.getCommand());
        });
        // Waits until the dialog shows, so its OK button exists and the click reaches it.
        waitFor(commands::isShowing);
        SwingUtilities.invokeLater(((AbstractButton) find(commands, "Ok"))::doClick);
        // Waits up to 120 seconds for the element returned after OK and prints it with its
        // namespace declaration.
        out.println("XSLT COMMAND: " + command.get(120, TimeUnit.SECONDS).asXML());

        // The XPath assistant by its key (Shift+Alt+P): its function lists (the XPath 3.1 categories and the external
        // functions of the methodsinfo files), and the result panel for an expression with a syntax error.
        Window assistant = pressKeys(w -> w instanceof XPathAssistantDialog, KeyEvent.VK_SHIFT, KeyEvent.VK_ALT, KeyEvent.VK_P);
        // The XPath assistant came from Shift+Alt+P sent by pressKeys.
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.tree.TreeNode functions = (javax.swing.tree.TreeNode) ((XPathFunctionsTree) findByClass(assistant, XPathFunctionsTree.class)).getModel().getRoot();
            // Child 0 of the root is taken as the string category and the last child as the
            // external functions; their child counts are printed.
            javax.swing.tree.TreeNode external = functions.getChildAt(functions.getChildCount() - 1);
            out.println("XPATH: " + functions.getChildAt(0).getChildCount() + " string functions, " + external.getChildCount() + " external classes");
            ((JTextComponent) find(assistant, "XPathTextArea")).setText("count(//item");
        });
        StringBuilder xpathResult = new StringBuilder();
        waitFor(() -> { // the assistant evaluates shortly after the typing stops
            xpathResult.setLength(0);
            // The text of every label and text component in the result panel is gathered anew on
            // each poll; polling ends once the text quotes the expression.
            collectText(findByClass(assistant, XPathResultPanel.class), xpathResult);
            return xpathResult.indexOf("count(") >= 0;
        });
        out.println("XPATH ERROR: " + xpathResult.toString().trim());

        // The XSD-to-form wizard on its defaults, as the form editor opens it on a group: the schema's URI typed into its
        // sheet, then OK, whose action (the form editor's import) puts the form's top element into the group.
        java.util.concurrent.CompletableFuture<String> form = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            // Its own undo support and an empty map of conversion properties, so the wizard runs
            // on its defaults.
            XulCreator creator = new XulCreator(new javax.swing.undo.UndoableEditSupport());
            creator.setXsdConversionProperties(new java.util.HashMap<>());
            try {
                // The script's output is a form whose start panel main holds the empty group g.
                creator.setScript(DocumentHelper.parseText("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='3.0'>"
                    + "<xsl:template match='/'><Form><Request><Panel name='main' start='true'><Group name='g'/></Panel></Request></Form></xsl:template></xsl:stylesheet>"));
            } catch (org.dom4j.DocumentException e) {
                throw new IllegalStateException(e);
            }
            // The group element is taken from the XUL document the script produced.
            Element group = (Element) creator.getXulBoard().getXulDocument().selectSingleNode("//Group");
            creator.getXulBoard().importFromSchema(group); // modal: OK has finished when it returns
            // Counts TextField elements anywhere below the group, min and max making 2.
            form.complete(group.selectNodes(".//TextField").size() + " text fields");
        });
        // Closes message boxes until the wizard shows.
        Window wizard = waitForWindowClosingMessages(w -> w instanceof XsdToFormDialog);
        java.lang.reflect.Field sheet = XsdToFormDialog.class.getDeclaredField("_propertySheet");
        // The wizard's property sheet is private, so reflection reads it.
        sheet.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                for (com.l2fprod.common.propertysheet.Property property : ((com.l2fprod.common.propertysheet.PropertySheetPanel) sheet.get(wizard)).getProperties()) {
                    if (property.getName().equals("URI")) {
                        // The schema's location as a file URI string of order.xsd in tmp.
                        property.setValue(new File("order.xsd").toURI().toString());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until the tree of schema elements exists and has rows, which follows the URI being
        // set.
        waitFor(() -> findByClass(wizard, GCXsdTree.class) != null && ((GCXsdTree) findByClass(wizard, GCXsdTree.class)).getRowCount() > 0);
        SwingUtilities.invokeAndWait(() -> { // the schema's element as the form's start
            ((GCXsdTree) findByClass(wizard, GCXsdTree.class)).setSelectionRow(0);
            ((AbstractButton) find(wizard, "gcStartElement")).doClick();
        });
        SwingUtilities.invokeLater(((AbstractButton) find(wizard, "Ok"))::doClick);
        Window preview = waitForWindow(w -> w instanceof ShowFormDialog); // the form is shown before it is taken; closed,
        // Closing is sent as a WINDOW_CLOSING event, as the window's close button sends it, so the
        // confirmation question comes up.
        SwingUtilities.invokeLater(() -> preview.dispatchEvent(new java.awt.event.WindowEvent(preview, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        Window question = waitForWindow(w -> find(w, "MessageDialog:YesButton") != null); // and confirmed
        SwingUtilities.invokeLater(((AbstractButton) find(question, "MessageDialog:YesButton"))::doClick);
        // Waits up to 120 seconds for the import to return and count the fields.
        out.println("XSD FORM: " + form.get(120, TimeUnit.SECONDS));

        SwingUtilities.invokeAndWait(() -> {
            // The report generator's configuration dialog of a table report builds its pages from their forms.
            try {
                // The server configuration is set up with a handler whose initialize does nothing,
                // so code reading ServerConfiguration finds it set up.
                ServerConfiguration.initialize(new ServerConfigurationHandler() {
                    @Override
                    public void initialize() { // stands in for the logged-in server's configuration
                    }
                });
                ReportConfig table = new ReportConfig();
                table.setReportType(ReportConfig.REPORT_TYPE_TABLE);
                // One condition on LOG.STATUS equal to ERROR; removing it must take the count from
                // 1 to 0.
                table.getDataConfig().getConditionElements().add(new com.velnonex.ibis.utils.charts.ConditionElement("LOG", "STATUS", "IsEqual", "ERROR"));
                ReportConfigDialog report = new ReportConfigDialog(main, table, false);
                // The pages are tabs of the pane named Options; the first three are printed by
                // their simple class names.
                javax.swing.JTabbedPane pages = (javax.swing.JTabbedPane) find(report, "Options");
                out.println("REPORT PAGES: " + pages.getComponentAt(0).getClass().getSimpleName() + " " + pages.getComponentAt(1).getClass().getSimpleName()
                    + " " + pages.getComponentAt(2).getClass().getSimpleName());
                // Its condition removed on the data page (no group-by chosen), then the page stored as OK stores it.
                ((javax.swing.JList<?>) find(pages.getComponentAt(1), "conditionList")).setSelectedIndex(0);
                ((AbstractButton) find(pages.getComponentAt(1), "removeConditionButton")).doClick();
                ((com.velnonex.ibis.configuration.statistic.configdialog.DataConfigPanel) pages.getComponentAt(1)).storeConfig(table);
                out.println("REPORT CONDITIONS: " + table.getDataConfig().getConditionElements().size());

                // A menu with more items than the screen holds moves the rest into its "more" submenu.
                com.velnonex.ibis.configuration.ui.ISMenu menu = new com.velnonex.ibis.configuration.ui.ISMenu("Many");
                // 100 items; fewer than 100 direct components afterwards means items moved into
                // the submenu.
                for (int i = 0; i < 100; i++) {
                    menu.add(new javax.swing.JMenuItem("Item " + i));
                }
                out.println("LONG MENU: " + (menu.getMenuComponentCount() < 100 ? "pages" : "does not page"));

                // The rule export as CSV with the columns chosen.
                Document rule = DocumentHelper.parseText("<Message><Segment id='UNH' name='Header' loop='1'>"
                    + "<Element id='0062' name='Reference' type='AN' minLength='1' maxLength='14'/></Segment></Message>");
                // Columns chosen: segment ID, element ID and element length.
                EDIReportStrategyModel columns = new EDIReportStrategyModel();
                columns.setShowSegmentID(true);
                columns.setShowElementID(true);
                columns.setShowElementLength(true);
                // The CSV bytes decoded as UTF-8, with line breaks printed as |.
                out.println("CSV: " + new String(new CSVRuleReportStrategy().convert(rule, columns).toByteArray(), StandardCharsets.UTF_8)
                    .replace("\n", "|"));

                // The schema settings dialog of the XSD editor reads and writes the schema's root.
                XsdDocument schema = XsdHelper.createDocument(DocumentHelper.parseText("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' "
                    + "version='1.0' elementFormDefault='qualified'/>"));
                // Built without being shown; save writes the edited fields back into the schema's
                // root.
                XsdSchemaMetaDialog meta = new XsdSchemaMetaDialog(main, schema);
                ((JTextComponent) find(meta, "version")).setText("2.0");
                meta.save();
                // version must read 2.0 while elementFormDefault keeps qualified.
                out.println("SCHEMA: " + schema.getXmlDefinition().getRootElement().attributeValue("version") + " "
                    + schema.getXmlDefinition().getRootElement().attributeValue("elementFormDefault"));
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        });

        // Two versions of a module compared, as the compare of module versions lists their properties: a property that
        // holds XML in one version and text in the other is listed as a row of its own.
        SwingUtilities.invokeAndWait(() -> {
            // Two property sets of the same type, differing only in Mapping: XML in version 1.0,
            // plain text in 2.0.
            ModulePropertyHandler older = ModulePropertyHandler.getInitializedModulePropertyHandler("Converter", "XSLT Converter");
            ModulePropertyHandler newer = ModulePropertyHandler.getInitializedModulePropertyHandler("Converter", "XSLT Converter");
            older.setProperty("Mapping", "<order><item/></order>");
            newer.setProperty("Mapping", "no order");
            com.velnonex.ibis.configuration.module.ModuleData olderData = new com.velnonex.ibis.configuration.module.ModuleData(older);
            com.velnonex.ibis.configuration.module.ModuleData newerData = new com.velnonex.ibis.configuration.module.ModuleData(newer);
            olderData.setVersion("1.0");
            newerData.setVersion("2.0");
            try {
                // The first JTable in the diff node's details component, compared in CostBased
                // mode; row 0, columns 0 to 2 are printed.
                javax.swing.JTable rows = (javax.swing.JTable) findByClass(new com.velnonex.ibis.configuration.workflowtool.diff.DiffNodeCreator().createPropertyDiffNode(older, newer,
                    olderData, newerData, com.velnonex.ibis.configuration.workflowtool.diff.DiffNode.DiffAlgorithmMode.CostBased).getDetailsComponent(), javax.swing.JTable.class);
                out.println("MODULE DIFF: " + rows.getValueAt(0, 0) + " | " + rows.getValueAt(0, 1) + " | " + rows.getValueAt(0, 2));
            } catch (Exception e) {
                out.println("MODULE DIFF: " + e);
            }
        });

        // A workflow's correlation property defined by an element, edited in its correlation properties and taken by OK,
        // stays in its WSDL.
        com.velnonex.ibis.utils.workflow.I_Workflow correlated = new com.velnonex.ibis.utils.workflow.DefaultWorkflow("Orders");
        // Built outside the event thread's blocks so the later steps can reach the same table.
        com.velnonex.ibis.configuration.workflowtool.el.correlation.CorrelationPropertiesTable correlationProperties =
            new com.velnonex.ibis.configuration.workflowtool.el.correlation.CorrelationPropertiesTable(null, false);
        SwingUtilities.invokeAndWait(() -> {
            com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL wrapper = correlated.getWsdls().createWrapperWSDL();
            correlated.getWsdls().add(wrapper);
            com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyImpl byElement = new com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyImpl();
            // The correlation property orderId in the wrapper's namespace, defined by the element
            // orderNumber in urn:orders.
            byElement.setQName(new javax.xml.namespace.QName(wrapper.getNamespace(), "orderId"));
            byElement.setElement(new javax.xml.namespace.QName("urn:orders", "orderNumber"));
            byElement.setUndefined(false);
            com.velnonex.ibis.configuration.webservice.DefinitionUtil.addProperty(wrapper.getWSDLDefinition().getDefinition(), byElement);
            correlationProperties.setData(correlated);
            show(correlationProperties);
            correlationProperties.setRowSelectionInterval(0, 0);
        });
        // Edit opens a modal dialog, hence invokeLater.
        SwingUtilities.invokeLater(() -> correlationProperties.getEditSelectedRowAction().actionPerformed(null));
        Window correlationProperty = waitForWindowClosingMessages(w -> w instanceof com.velnonex.ibis.configuration.workflowtool.el.correlation.EditCorrelationPropertyDialog);
        SwingUtilities.invokeLater(((AbstractButton) find(correlationProperty, "Ok"))::doClick);
        // Polls until the dialog is hidden, so its OK has written back before the WSDL is read.
        waitFor(() -> !correlationProperty.isShowing());
        // Searches the workflow's whole WSDL XML for the element's name orderNumber.
        SwingUtilities.invokeAndWait(() -> out.println("CORRELATION PROPERTY: "
            + (correlated.getWsdls().asDom4JElement().asXML().contains("orderNumber") ? "kept" : "lost")));

        // The publish dialog of a workflow that uses a new local module, as the workflow tree's publish action opens it.
        SwingUtilities.invokeAndWait(() -> {
            com.velnonex.ibis.configuration.module.ModuleData orders = new com.velnonex.ibis.configuration.module.ModuleData(
                ModulePropertyHandler.getInitializedModulePropertyHandler("Workflow Controls", "XSLT Converter"));
            orders.setModuleName("Orders");
            com.velnonex.ibis.configuration.workflowtool.dialogs.PublishWorkflowDialog publish =
                new com.velnonex.ibis.configuration.workflowtool.dialogs.PublishWorkflowDialog(main, List.of(), List.of(orders));
            try {
                // modulesPanel is private, so its visibility is read through reflection.
                java.lang.reflect.Field modules = publish.getClass().getDeclaredField("modulesPanel");
                modules.setAccessible(true);
                out.println("PUBLISH MODULES: " + (((Component) modules.get(publish)).isVisible() ? "listed" : "hidden"));
            } catch (ReflectiveOperationException e) {
                e.printStackTrace(out);
            }
            // Disposed right after, so it does not linger during later steps.
            publish.dispose();
        });

        // Files dropped on a repository folder: the list of the add-files wizard, with no row selected, opens its
        // context menu (whose XSL migration entry looks at the selected row).
        java.util.concurrent.CompletableFuture<String> filesMenu = new java.util.concurrent.CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                com.velnonex.ibis.configuration.repository.content.views.standard.wizards.AddRepositoryFilesWizard files =
                    new com.velnonex.ibis.configuration.repository.content.views.standard.wizards.AddRepositoryFilesWizard(List.of(new File("order.xml")), "/");
                files.setFirst(); // asks the missing server whether the file is there already
                com.velnonex.ibis.configuration.ui.table.BaseTable table =
                    (com.velnonex.ibis.configuration.ui.table.BaseTable) findByClass(files, com.velnonex.ibis.configuration.ui.table.BaseTable.class);
                // getContextMenu must give a menu even with an empty selection.
                table.clearSelection();
                filesMenu.complete(table.getContextMenu() != null ? "opens" : "none");
            } catch (RuntimeException e) {
                filesMenu.complete(e.toString());
            }
        });
        // Closes message boxes of the missing server until the future is done.
        waitForWindowClosingMessages(w -> filesMenu.isDone());
        out.println("FILES MENU: " + filesMenu.get(120, TimeUnit.SECONDS));

        // The users and groups as the switch-user menu lists them, a group given before the group it belongs to.
        SwingUtilities.invokeAndWait(() -> {
            List<com.velnonex.ibis.utils.IBISUserEntity> users = new ArrayList<>();
            for (String entity : new String[] { "R R group", "Y Z group", "W R group", "Z R group", "bob Y admin" }) {
                // Each entry is name, group and type separated by spaces.
                String[] parts = entity.split(" ");
                com.velnonex.ibis.utils.IBISUserEntity user = new com.velnonex.ibis.utils.IBISUserEntity(parts[0]);
                user.setUserGroup(parts[1]);
                user.setUserType(parts[2]);
                users.add(user);
            }
            try {
                // userTree prints the tree HierarchicalUserList built, starting from its root.
                out.println("USERS: " + userTree(new com.velnonex.ibis.configuration.user.HierarchicalUserList(users).getRoot()));
            } catch (RuntimeException e) {
                out.println("USERS: " + e);
            }
        });
        // The database query wizard's template: the last condition of a group moved into a group of its own; the table
        // EMP removed while EMPLOYEE stays selected; the fields of a table with an alias offered for sorting.
        Element conditions = TemplateHelper.createConditions(null);
        conditions.add(TemplateHelper.createCondition("EMP.ID", "=", "AND"));
        Element group = TemplateHelper.createConditions("AND");
        Element last = TemplateHelper.createCondition("EMP.NAME", "=", "AND");
        group.add(last);
        conditions.add(group);
        // conditions holds EMP.ID and a group whose only condition is EMP.NAME; moving that last
        // one into a group of its own must keep both.
        TemplateHelper.moveToGroup(last);
        out.println("QUERY GROUP: " + conditions.selectNodes(".//condition").size() + " conditions");
        Document query = TemplateHelper.createQuery();
        // Two tables without aliases and one field of each selected.
        TemplateHelper.saveTableAlias(query, List.of(List.of("EMP", ""), List.of("EMPLOYEE", "")), "");
        TemplateHelper.saveFieldAlias(query, List.of(List.of("EMP.ID", ""), List.of("EMPLOYEE.NAME", "")));
        // Removing EMP must drop EMP.ID only.
        TemplateHelper.removeSelectedTable(query, "EMP");
        out.println("QUERY TABLE REMOVED: " + TemplateHelper.getSelectedFields(query));
        Document sorted = TemplateHelper.createQuery();
        TemplateHelper.saveTableAlias(sorted, List.of(List.of("ORDERS", "O")), "");
        TemplateHelper.saveFieldAlias(sorted, List.of(List.of("O.ID", "")));
        // ORDERS has alias O and field O.ID is selected; the metadata lists ORDERS with ID and
        // TOTAL under PUBLIC.
        out.println("QUERY SORT: " + TemplateHelper.getSortField(sorted,
            DocumentHelper.parseText("<MetaData><PUBLIC><ORDERS><ID/><TOTAL/></ORDERS></PUBLIC></MetaData>")));
    }

    /** The node and its children, as "node(child child(grandchild))". */
    private static String treeText(javax.swing.tree.TreeNode node) {
        // Adds ( before the first child and a space before each later one, and closes with ) only
        // when there were children: a with child src holding x.txt gives a(src(x.txt)).
        StringBuilder text = new StringBuilder(node.toString());
        for (int i = 0; i < node.getChildCount(); i++) {
            text.append(i == 0 ? "(" : " ").append(treeText(node.getChildAt(i)));
        }
        return node.getChildCount() > 0 ? text.append(')').toString() : text.toString();
    }

    /** The user or group and its members, as "group(user group(user))". */
    private static String userTree(com.velnonex.ibis.configuration.user.HierarchicalUserList.UserEntityNode node) {
        StringBuilder text = new StringBuilder(node.getName());
        // The separator starts as ( and becomes a space after each member, so it is still ( only
        // when there were no members; a null iterator counts as no members.
        String separator = "(";
        for (java.util.Iterator<com.velnonex.ibis.configuration.user.HierarchicalUserList.UserEntityNode> members = node.getChildren();
            members != null && members.hasNext(); separator = " ") {
            text.append(separator).append(userTree(members.next()));
        }
        return separator.equals("(") ? text.toString() : text.append(')').toString();
    }

    /** The WSDL's root name, first service's name and its first port's name. */
    private static String wsdlNames(Document wsdl) {
        // The first service under the root and the first port in it.
        Element service = wsdl.getRootElement().element("service");
        return wsdl.getRootElement().attributeValue("name") + " " + service.attributeValue("name") + " "
            + service.element("port").attributeValue("name");
    }

    /**
     * Wraps the component in a scroll pane inside a new 500x400 frame at the origin, shows it and
     * paints its content once into an offscreen image, so layout and painting run as on screen.
     */
    private static void show(Component content) {
        JFrame frame = new JFrame();
        frame.add(new javax.swing.JScrollPane(content));
        frame.setBounds(0, 0, 500, 400);
        frame.setVisible(true);
        BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        frame.getContentPane().paint(image.getGraphics());
    }

    /** Presses the dialog's OK button, waits for the message dialog it causes, returns its text and closes it. */
    private static String pressOkAndReadMessage(Window dialog) throws Exception {
        // The message is any other showing window with a MessageDialog:OkButton; its text is
        // gathered on the event thread, it is closed, and the method waits until it is hidden so
        // the next step starts without it.
        AbstractButton ok = (AbstractButton) find(dialog, "Ok");
        SwingUtilities.invokeLater(ok::doClick);
        Window message = waitForWindow(w -> w != dialog && find(w, "MessageDialog:OkButton") != null);
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> collectText(message, text));
        AbstractButton close = (AbstractButton) find(message, "MessageDialog:OkButton");
        SwingUtilities.invokeLater(close::doClick);
        waitFor(() -> !message.isShowing());
        return text.toString().trim();
    }

    /**
     * Sets the text of the named component on the event thread; a missing name leads to a
     * NullPointerException that comes back wrapped in InvocationTargetException.
     */
    private static void set(Window window, String name, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(window, name)).setText(text));
    }

    /**
     * Depth-first, the parent before its children, and the first match wins; a component matches
     * by its AWT name or, as an I_IBISComponent, by its component name.
     */
    private static Component find(Component c, String name) {
        if (name.equals(c.getName()) || c instanceof I_IBISComponent && name.equals(((I_IBISComponent) c).getComponentName())) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds, in depth-first order, the text of each label that has text and each text component,
     * each followed by a space; children are visited even when their parent added nothing.
     */
    private static void collectText(Component c, StringBuilder text) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null) {
            text.append(((JLabel) c).getText()).append(' ');
        } else if (c instanceof JTextComponent) {
            text.append(((JTextComponent) c).getText()).append(' ');
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collectText(child, text);
            }
        }
    }

    /**
     * Polls the application's windows until a showing one passes the test; the test runs on the
     * calling thread. found holds only the window added just before the poll returned true.
     */
    private static Window waitForWindow(Predicate<Window> test) throws InterruptedException {
        List<Window> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    found.add(w);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Presses the keys together as the user does, then waits for the window they open (see below). */
    private static Window pressKeys(Predicate<Window> test, int... keys) throws Exception {
        waitFor(() -> { // keys go to the focused window: the login dialog, which a window shown meanwhile may have left unfocused
            if (java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == login) {
                return true;
            }
            SwingUtilities.invokeLater(() -> {
                login.toFront();
                login.requestFocus();
            });
            return false;
        });
        // Robot sends key events through the display, so the client's key bindings receive them as
        // typed keys.
        Robot robot = new Robot();
        // Keys go down in the order given and up in reverse: Ctrl, Shift, X down, then X, Shift,
        // Ctrl up.
        for (int key : keys) {
            robot.keyPress(key);
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
        return waitForWindowClosingMessages(test);
    }

    /** Waits for a window, closing on the way the messages of the missing server (the XML panels' application profiles). */
    private static Window waitForWindowClosingMessages(Predicate<Window> test) throws InterruptedException {
        // A window with a message OK button that fails the test gets its OK clicked and is passed
        // over; polling goes on until a window passes, and a passing window is returned without
        // being closed.
        return waitForWindow(w -> {
            if (find(w, "MessageDialog:OkButton") != null && !test.test(w)) {
                SwingUtilities.invokeLater(((AbstractButton) find(w, "MessageDialog:OkButton"))::doClick);
                return false;
            }
            return test.test(w);
        });
    }

    /**
     * Depth-first like find, returning the first component that is an instance of the type,
     * subclasses included.
     */
    private static Component findByClass(Component c, Class<?> type) {
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = findByClass(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks up to 1200 times 100 ms apart, about two minutes; on timeout the
     * IllegalStateException ends the child's run with status 2.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out");
    }
}
