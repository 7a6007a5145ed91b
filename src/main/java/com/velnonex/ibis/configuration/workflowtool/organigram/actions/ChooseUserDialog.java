package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramValidator;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user pick a non-group user for an organigram element. Validation rejects a user already
 * assigned to a process role on the same surface.
 */
public class ChooseUserDialog extends AbstractDialog {

    private final OrganigramDrawSurface drawSurface;

    private final DrawElement drawElement;

    private IBISJComboBox usersComboBox;


    /**
     * Constructs a new ChooseUserDialog
     *
     * @param drawSurface the surface the dialog belongs to
     * @param drawElement the draw element for which the user will be assigned
     */
    public ChooseUserDialog(OrganigramDrawSurface drawSurface, DrawElement drawElement) {
        super(getTopParentFrame(drawSurface));

        this.drawSurface = drawSurface;

        this.drawElement = drawElement;

        buildDialog();
    }

    /**
     * get the titel of the dialog
     *
     * @see AbstractDialog#getDialogTitle()
     */
    protected String getDialogTitle() {
        return getLangString("organigram.user.assign.dialog.title");
    }

    /**
     * get the description of the dialog
     *
     * @see AbstractDialog#getDialogDescription()
     */
    protected String getDialogDescription() {
        return null;
    }

    /**
     * @return the chosen userName-field of the selected element from the ComboBox provided by the drawSurface
     */
    public String getChosenUserName() {
        Object selectedElement = this.usersComboBox.getSelectedItem();

        // The combo box holds only UserKeyValuePair entries, so the cast holds. The result is null
        // when the list is empty.
        return (selectedElement != null ?
                ((UserKeyValuePair)selectedElement).getUserName() : null);
    }

    /**
     * @return the chosen family-Name-field of the selected element from the ComboBox provided by the drawSurface
     */
    public String getChosenFamilyName() {
        Object selectedElement = this.usersComboBox.getSelectedItem();

        // Despite the name, this returns the full display name, for example "Anna Berg", and may
        // be empty.
        return (selectedElement != null ?
                ((UserKeyValuePair)selectedElement).getFamilyName() : null);
    }

    /**
     * The component which has to get the focus after opening the dialog.
     *
     * @see AbstractDialog#getFirstFocusComponent()
     */
    protected JComponent getFirstFocusComponent() {
        return this.usersComboBox;
    }

    /**
     * Validates the user-input.
     *
     * @see AbstractDialog#validateDialog()
     */
    protected boolean validateDialog() {
        // getChosenUserName can be null here if no users are listed, and that null is passed on to
        // the validator.
        if (OrganigramValidator.isUserAlreadyAssignedToProcessRole(this.drawSurface, this.drawElement, getChosenUserName())) {
            return showError(this.usersComboBox, "organigram.user.assign.error.alreadyAssignedToProcessRole");
        }

        return true;
    }

    /**
     * This method creates the layout-pane where the user can put
     * the input-values.
     *
     * @see AbstractDialog#createInputPane()
     */
    protected JComponent createInputPane() {
        JPanel panelInput = new JPanel(new PropertyLayout());
        panelInput.setBorder(INPUT_PANE_BORDER);

        /** User */
        JLabel colorNameLabel = new JLabel(getLangString("organigram.user.assign.dialog.field.user"));

        this.usersComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(getUsersList()).withName("Users");
        this.usersComboBox.setPreferredSize(new Dimension(350, (int)this.usersComboBox.getPreferredSize().getHeight()));


        panelInput.add(colorNameLabel);
        panelInput.add(this.usersComboBox);

        return panelInput;
    }


    /**
     * Get all users except groups and the root user
     * to be selectable for the user
     *
     * @return a sorted list with a UserName-FamilyName - Pair
     */
    private List<UserKeyValuePair> getUsersList() {
        List<UserKeyValuePair> result = new ArrayList<UserKeyValuePair>();

        List<IBISUserEntity> userList = UserConfigPanel.getUserList();

        for (IBISUserEntity user : userList) {
            // Groups and the user named exactly "root" (case-sensitive) are left out.
            if (!user.isGroup() && !user.getUserName().equals("root")) {
                result.add(new UserKeyValuePair(user.getUserName(), getUserDisplayName(user)));
            }
        }

        // Sorted by the same text the combo box shows, so the list order matches what the user
        // reads.
        Collections.sort(result, new UserKeyValuePairComparator());

        return result;
    }

    private String getUserDisplayName(IBISUserEntity userEntity) {
        // For first "Anna" and last "Berg" this gives "Anna Berg". Only the last name gives
        // "Berg", only the first gives "Anna", and neither gives "".
        String firstName = userEntity.getAttr("FirstName");
        String lastName = userEntity.getAttr("LastName");

        boolean firstNameExists = StringUtil.isSet(firstName);
        boolean lastNameExists = StringUtil.isSet(lastName);

        StringBuffer displayName = new StringBuffer();

        if (firstNameExists) {
            displayName.append(firstName);
        }

        if (lastNameExists) {
            if (firstNameExists) {
                displayName.append(" ");
            }

            displayName.append(lastName);
        }

        return displayName.toString();
    }

    /**
     * Entry-Container which holds a UserName and a FamilyName-Name-field.
     *
     */
    private static class UserKeyValuePair {
        private String userName;

        /**
         * Holds the full display name from getUserDisplayName, not only a family name.
         */
        private String familyName;

        public UserKeyValuePair(String key, String value) {
            this.userName = key;

            this.familyName = value;
        }

        /**
         * @return Name of User
         */
        public String getUserName() {
            return this.userName;
        }

        /**
         * @return display Name of User
         */
        public String getFamilyName() {
            return this.familyName;
        }

        /**
         * @return the display name, if set, followed by the user name in brackets
         */
        public String toString() {
            // Display text and sort key in one, for example "Anna Berg [aberg]". An empty display
            // name gives just "[aberg]".
            StringBuffer result = new StringBuffer();

            if (StringUtil.isSet(this.familyName)) {
                result.append(this.familyName).append(" ");
            }

            result.append("[").append(this.userName).append("]");

            return result.toString();
        }
    }

    /**
     * Comparator-Implementation for sorting the entries case-insensitively
     * by their display string.
     *
     */
    public static class UserKeyValuePairComparator implements java.util.Comparator<UserKeyValuePair>, Serializable {

        /**
         * Compares characters case-insensitively: characters equal after upper-casing or after
         * lower-casing count as equal. Otherwise the difference of the lower-cased characters
         * decides, so "[ab]" and "[AB]" compare as 0.
         */
        public int compare(UserKeyValuePair a, UserKeyValuePair b) {
            String aas = a.toString();
            String bbs = b.toString();

            int aaslen = aas.length();
            int bbslen = bbs.length();
            for (int i = 0, bbsi = 0;
                 i < aaslen && bbsi < bbslen;
                 i++, bbsi++) {
                char aaschar = aas.charAt(i);
                char bbschar = bbs.charAt(bbsi);
                if (aaschar != bbschar) {
                    aaschar = Character.toUpperCase(aaschar);
                    bbschar = Character.toUpperCase(bbschar);
                    if (aaschar != bbschar) {
                        aaschar = Character.toLowerCase(aaschar);
                        bbschar = Character.toLowerCase(bbschar);
                        if (aaschar != bbschar) {
                            return aaschar - bbschar;
                        }
                    }
                }
            }

            // When one string is a prefix of the other, the shorter sorts first: "[ab]" against
            // "[ab]x" gives 4 - 5 = -1.
            return aaslen - bbslen;
        }
    }

    @Override
    public String getComponentName() {
        return "ChooseUser";
    }

}
