package com.velnonex.ibis.configuration.workflowtool.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This object can be used to determine if potentially blocked elements (modules or diagrams) are truly blocked or not.
 *
 * When checkin of blocked element shall be prevented in UI, the UI forwards all provided information to this class
 * and calls its is<Elem>Blocked() method (e.g. {@link #isBlocked()}).
 *
 */
public abstract class AbstractElementBlockedDetector<T> {

    private final List<T> elements = new ArrayList<>();
    /**
     * Built once, on the first call to getSelectedCheckoutUsers, and then cached, so checkouts
     * that change later are not seen by this detector.
     */
    private List<String> checkoutUserList;

    /**
     * Creates a detector with given potentially blocked element.
     *
     * The blocked status is calculated by using the provided data.
     *
     * @param potentiallyBlockedElement the potentially blocked element to check
     */
    public AbstractElementBlockedDetector(T potentiallyBlockedElement) {
        // A null element is kept. The shown subclasses map it to an empty checkout user, which
        // never counts as blocking.
        elements.add(potentiallyBlockedElement);
    }

    /**
     * Creates a detector with given potentially blocked elements.
     *
     * The blocked status is calculated by using the provided data.
     *
     * @param potentiallyBlockedElements the potentially blocked elements to check
     */
    public AbstractElementBlockedDetector(List<T> potentiallyBlockedElements) {
        // The given list is copied, so later changes to it do not affect this detector. A null
        // list throws a NullPointerException here.
        elements.addAll(potentiallyBlockedElements);
    }

    /**
     * @return list of checkout user, in same order as provided elements were added, never <code>null</code>
     */
    protected List<String> buildCheckoutUserList(List<T> potentiallyBlockedElements) {
        List<String> userList = new ArrayList<>();
        for (T potentiallyBlockedElement : potentiallyBlockedElements) {
            String checkoutUser = getCheckoutUser(potentiallyBlockedElement);
            LastEditorUserNameExtractor extractor = new LastEditorUserNameExtractor(checkoutUser);
            String userName = extractor.getExtractedUserName();
            if (userName.equals("")) {
                userName = checkoutUser;
            }
            userList.add(userName);
        }
        return userList;
    }

    /**
     * Returns the raw checkout string for one element. A null, empty or blank value means the
     * element is not checked out.
     */
    protected abstract String getCheckoutUser(T potentiallyBlockedElement);

    /**
     * The list of checkout user, in same order as the elements (containing the blocked elements) were provided.
     *
     * @return list of the checkout users of the elements, never <code>null</code>
     */
    public List<String> getSelectedCheckoutUsers() {
        if (checkoutUserList == null) {
            checkoutUserList = buildCheckoutUserList(elements);
        }
        return checkoutUserList;
    }

    /**
     * @return <code>true</code> if block detector has provided elements that means that they should be treated as blocked.
     */
    public boolean isBlocked() {
        // With the server option off, elements are never blocked, whoever has them checked out.
        if (isServerBlockElementOptionEnabled()) {
            return isAtLeastOneElementCheckedOutByDifferentUser();
        }
        return false;
    }

    /**
     * @return <code>true</code> if block on checkout option is enabled at server, <code>false</code> otherwise.
     *
     * @see #isAtLeastOneElementCheckedOutByDifferentUser()
     */
    public boolean isServerBlockElementOptionEnabled() {
        return ServerConfiguration.isBlockDiagramOnCheckout();
    }

    /**
     * @return <code>true</code> if and only if at least one of the checked elements
     *         is locked by another user than the current one, or
     *         <code>false</code> otherwise.
     *
     * @see #getCurrentUser()
     */
    public boolean isAtLeastOneElementCheckedOutByDifferentUser() {
        List<String> checkoutUsers = getSelectedCheckoutUsers();
        // An empty element list yields false.
        for (String checkoutUser : checkoutUsers) {
            if (isDifferentUser(checkoutUser)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies whether a user name is different from the current user.
     *
     * @param checkoutUser the name of the user who has currently the checkout (may be <code>null</code> or whitespace only indicating no checkout)
     * @return
     *        <code>true</code> if (and only if) checkout user was set and is different to
     *        the current user, <code>false</code> otherwise.
     */
    public boolean isDifferentUser(String checkoutUser) {
        if (StringUtil.isSet(checkoutUser)) {
            // The comparison is exact and case-sensitive. If the current user is null, any set
            // checkout user counts as different.
            return !checkoutUser.equals(getCurrentUser());
        }
        return false;
    }

    /**
     * @return name of the current user, might be <code>null</code>
     */
    public String getCurrentUser() {
        return CurrentUser.getName();
    }
}
