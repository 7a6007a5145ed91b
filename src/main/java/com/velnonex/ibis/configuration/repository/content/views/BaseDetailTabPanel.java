/*
 * Shows the details of one repository object as a property sheet with a title bar above it. init
 * builds the sheet and the title once, in the constructor. Each reloadTab call first clears both.
 * For a non-null object it then sets the title from getTemplateName and fills the sheet with
 * description, file name, path and URL rows, size, modifier, modification date, MIME type,
 * encoding, MD5 and UUID. getTemplateName picks a display name from the object's view attribute,
 * reading BPM rules or unit tests from the repository when needed, and otherwise falls back to the
 * object's name.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.UserNameTableCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BaseDetailTabPanel
        extends AbstractTabPanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BaseDetailTabPanel.class);

    /**
     * Values of the object's view attribute that getTemplateName tests; any other value, or none,
     * leaves the plain object name.
     */
    private static final String GENERATION_PATTERNS = "Generation patterns";
    private static final String BPM_RULES = "BPM rules";
    private static final String UNIT_TEST_FILES = "Unit test files";
    private static final String WATCHPOINT_FILES = "Watchpoint files";

    /**
     * Both are created once in init and refilled by each reloadTab call, so reloadTab relies on
     * the constructor having run init.
     */
    private IBISPropertySheetPanel fDetailsPanel;
    private GradientTitlePanel fDetailTitlePanel;

    /**
     * Konstruktor.
     */
    public BaseDetailTabPanel() {
        // The border layout with 5-pixel gaps puts the title at the top and the property sheet in
        // the center.
        super(new BorderLayout(5, 5));
        init();
    }

    private void init() {
        fDetailsPanel = new IBISPropertySheetPanel();
        fDetailsPanel.setEditorRegistry(new PropertyViewerRegistry());
        // Sorting of categories and properties is switched off so rows appear in the order
        // reloadTab adds them; the toolbar and description area are hidden.
        fDetailsPanel.setSortingCategories(false);
        fDetailsPanel.setSortingProperties(false);
        fDetailsPanel.setToolBarVisible(false);
        fDetailsPanel.setDescriptionVisible(false);
        fDetailsPanel.setMode(0);
        // The sheet starts with no rows until the first reloadTab supplies them.
        fDetailsPanel.setProperties(new IBISProperty[0]);

        IBISPropertySheetTable table = fDetailsPanel.getTable();
        table.setHeaderEnabled(true);
        table.setPropertyNameRenderer(new I18nPropertyNameRenderer());

        // The title starts blank; reloadTab sets it on every call.
        fDetailTitlePanel = new GradientTitlePanel("");

        add(fDetailTitlePanel, BorderLayout.NORTH);
        add(fDetailsPanel, BorderLayout.CENTER);
    }

    /**
     * Returns the display name of the given repository object, falling back to its file name.
     * @param repositoryObject
     * @return
     */
    public static String getTemplateName(RepositoryObject repositoryObject) {
        // tempName stays empty unless a branch below sets it. An empty result, whether from an
        // unknown view type or a failure, is replaced by the object's name at the end, which is
        // null when the name itself is null.
        String tempName = "";
        String tempType = repositoryObject.getAttribute("view");
        try {
            if (repositoryObject.getName() != null) {
                // BPM rules are loaded through BpmRuleAccess and shown by their rule name instead
                // of the file name.
                if (BPM_RULES.equals(tempType)) {
                    BpmRule bpmRule = BpmRuleAccess.getInstance().get(repositoryObject,
                        null);
                    tempName = bpmRule.getName();

                } else if (UNIT_TEST_FILES.equals(tempType)) {
                    // Unit test files are read from the repository as the current user, parsed as
                    // XML and turned into a test case whose name is used.
                    InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(
                            repositoryObject.getPath(), null);
                    AbstractUnitTest unittest = UnittestTestCaseFactory
                            .getInstance(XmlUtil.getDocument(is));
                    tempName = unittest.getName();
                } else if (WATCHPOINT_FILES.equals(tempType)) {
                    // Watchpoint files lose the last four characters of their name, so a
                    // ten-character name shows its first six. A name shorter than four characters
                    // throws, and the catch below turns that into the name fallback.
                    tempName = repositoryObject.getName().substring(0, repositoryObject.getName().length() - 4);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the fallback below still yields a name for the title.
            Tracer.error("Error while fetching template name", e);
        }
        if (StringUtil.isNotSet(tempName)) {
            tempName = repositoryObject.getName();
        }
        return tempName;
    }

    /**
     * Reloads for the given object, or shows an empty sheet when it is null. Title and sheet are
     * reset first so no rows of a previous object remain.
     */
    @Override
    public void reloadTab(RepositoryObject repositoryObject) {
        // reset
        fDetailTitlePanel.setTitle(BasePanel.getLangString("Repository.table.details.header.empty") + ":");
        fDetailsPanel.setProperties(new IBISProperty[0]);

        if (repositoryObject != null) {
        	// modify details header
            String name = getTemplateName(repositoryObject);
            // The localized header receives the display name from getTemplateName as its argument.
            fDetailTitlePanel.setTitle(BasePanel.getLangString("Repository.table.details.header.notEmpty", name));

            // read properties
            List<IBISProperty> properties = new Vector<IBISProperty>();

            // description
            String description = repositoryObject.getDescription();
            if (StringUtil.isNotSet(description)) {
                description = "";
            }
            // Rows are keyed by property names that go through the name renderer set in init.
            // Unset text values here and below become empty strings, so each row still appears.
            properties.add(new TextProperty("RepositoryContentTabDetailsViewDescriptionRow", description));

            // filename
            properties.add(new StringProperty("RepositoryContentTabDetailsViewFilenameRow", repositoryObject.getName()));

            // path
			String path = repositoryObject.getPath();
			// The WebDAV URL row is added only when this server flag is exactly TRUE; a null or
			// false value leaves it out.
			Boolean webdavActiveStatus = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerRepositoryWebdavActive);
			// Both branches add the same path, internal URL and external URL rows. With no path
			// set, they all use an empty path, so each URL reduces to its prefix.
			if (StringUtil.isNotSet(path)) {
				path = "";
				properties.add(new StringProperty("RepositoryContentTabDetailsViewPathRow", path));
				properties.add(new StringProperty("RepositoryContentTabDetailsViewInternalUrlRow", "inubitrepository://" + path));
				properties.add(new StringProperty("RepositoryContentTabDetailsViewExternalUrlRow", RepositoryUtils.getExternalURLPrefix("Repository") + path.replace(" ", "%20")));
				if(Boolean.TRUE.equals(webdavActiveStatus)) {
					properties.add(new StringProperty("RepositoryContentTabDetailsViewExternalUrlWebDAVRow", RepositoryUtils.getExternalURLPrefix("RepositoryWebdav") + path.replace(" ", "%20")));
				}
			} else {
				// Only spaces are encoded for the URLs, for example "a b/c d" becomes
				// "a%20b/c%20d"; the path row itself keeps the raw path.
				String encodedpath = path.replace(" ", "%20");
				properties.add(new StringProperty("RepositoryContentTabDetailsViewPathRow", path));
				properties.add(new StringProperty("RepositoryContentTabDetailsViewInternalUrlRow", "inubitrepository://" + encodedpath));
				properties.add(new StringProperty("RepositoryContentTabDetailsViewExternalUrlRow", RepositoryUtils.getExternalURLPrefix("Repository") + encodedpath));
				if(Boolean.TRUE.equals(webdavActiveStatus)) {
					properties.add(new StringProperty("RepositoryContentTabDetailsViewExternalUrlWebDAVRow", RepositoryUtils.getExternalURLPrefix("RepositoryWebdav") + encodedpath));
				}
			}

            // size
            properties.add(new StringProperty("RepositoryContentTabDetailsViewSizeRow", getFormattedFileSize(repositoryObject.getContentSize())));

            // modifier
            String modificator = repositoryObject.getModificator();
            if (StringUtil.isNotSet(modificator)) {
                modificator = "";
            }
            // The modifier id is mapped to a display name through UserNameTableCellRenderer before
            // it is shown.
            properties.add(new StringProperty("RepositoryContentTabDetailsViewModifierRow", UserNameTableCellRenderer.getUserName(modificator)));

            // modified
            properties.add(new StringProperty("RepositoryContentTabDetailsViewModifiedDateRow", getFormattedDate(repositoryObject.getModified())));

            // mime-type
            String mimeType = repositoryObject.getContentType();
            if (StringUtil.isNotSet(mimeType)) {
                mimeType = "";
            }
            properties.add(new StringProperty("RepositoryContentTabDetailsViewMimeTypeRow", mimeType));

            // encoding
            String encoding = repositoryObject.getContentEncoding();
            if (StringUtil.isNotSet(encoding)) {
                encoding = "";
            }
            properties.add(new StringProperty("RepositoryContentTabDetailsViewEncodingRow", encoding));

            // md5-sum
            String md5 = repositoryObject.getContentMD5();
            if (StringUtil.isNotSet(md5)) {
                md5 = "";
            }
            properties.add(new StringProperty("RepositoryContentTabDetailsViewMD5SumRow", md5));

            // uuid
            String uuid = repositoryObject.getUUID();
            if (StringUtil.isNotSet(uuid)) {
                uuid = "";
            }
            properties.add(new StringProperty("RepositoryContentTabDetailsViewUUIDRow", uuid));

            // refresh
            fDetailsPanel.setMode(0);
            // The mode is set back to the value used in init; the collected rows then replace the
            // sheet's content in insertion order.
            fDetailsPanel.setProperties(properties.toArray(new IBISProperty[properties.size()]));
        }
    }

    private String getFormattedDate(Date date) {
        // Formats in the default locale with a short date part and a medium time part, which
        // includes seconds.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return format.format(date);
    }

    private String getFormattedFileSize(long size) {
        // Shows whole bytes with the default locale's grouping separators, for example 1234567
        // becomes 1,234,567 with English settings; no unit is appended.
        NumberFormat format = new DecimalFormat();
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(0);
        return format.format(size);
    }
}
