/*
 * Represents a named profile that is either a process role, which carries a comment, or a user
 * role, which carries a set of use rights, and converts it to and from a dom4j "Profile" element.
 * asXMLElement writes the name plus either the type attribute and comment or one "Use" element per
 * right; writeTo pretty-prints that element as a document to a stream. Factory builds user or
 * process profiles directly or reads them back from an element, where a missing type attribute
 * means a user profile, so the output of asXMLElement reads back as the same kind. All fields are
 * final, and the rights set is exposed only as an unmodifiable view.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Immutable data structure for process and user profiles.
 * <p/>
 * Factories for convenience creation are available using {@link Factory}.
 */
public class Profile {

    /**
     * Only this exact type string makes a profile a process profile; any other value, null
     * included, counts as a user profile.
     */
    private static final String PROFILETYPE_PROCESS_ROLE = "processRole";
    public static final String PROFILETYPE_USER_ROLE = "userRole";
    private final String name;
    private final String type;
    private final String comment;
    private final Set<String> useRights;

    /**
     * returns a profile instance - use a profile factory from this class to
     * create convenience
     */
    public Profile(String name, String type, String comment, Set<String> useRights) {
        // A null name is rejected; a null comment becomes an empty string and null rights become
        // an empty set. Non-null rights are wrapped in an unmodifiable view rather than copied, so
        // later changes to the caller's set show through.
        if (name == null) {
            throw new IllegalArgumentException("profile name must not be null");
        }

        this.name = name;
        this.type = type;
        this.comment = comment != null ? comment : "";
        this.useRights = useRights != null ? Collections.unmodifiableSet(useRights) : Collections.<String>emptySet();
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public Set<String> getUseRights() {
        return useRights;
    }

    public boolean isProcessProfile() {
        return PROFILETYPE_PROCESS_ROLE.equals(type);
    }

    public boolean isUserProfile() {
        return !isProcessProfile();
    }

    public Element asXMLElement() {
        // A process profile's rights are not written, and a user profile's type and comment are
        // not; for example, user profile "ops" with rights {read} becomes
        // <Profile><Name>ops</Name><Use>read</Use></Profile>.
        Element profileElement = DocumentHelper.createElement("Profile");
        profileElement.addElement("Name").setText(name);
        if (isProcessProfile()) {
            profileElement.addAttribute("type", type);
            profileElement.addElement("Comment").setText(comment);
        }
        if (isUserProfile()) {
            for (String useRight : useRights) {
                profileElement.addElement("Use").setText(useRight);
            }
        }
        return profileElement;
    }

    /**
     * writes an XML representation (a "Profile" element) to the given output stream
     */
    public void writeTo(OutputStream os) throws IOException {
        // Any non-IO failure while building or serializing is wrapped in an IOException, so
        // callers handle one exception type.
        try {
            Document document = DocumentHelper.createDocument(asXMLElement());
            XmlUtil.documentToOutputStream(document, os, XmlUtil.createPrettyPrintFormat(document));
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
    }

    /**
     * All four fields take part in hashCode and equals; rights compare as sets, so their order
     * does not matter.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((comment == null) ? 0 : comment.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((useRights == null) ? 0 : useRights.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Profile other = (Profile)obj;
        if (comment == null) {
            if (other.comment != null)
                return false;
        } else if (!comment.equals(other.comment))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (useRights == null) {
            if (other.useRights != null)
                return false;
        } else if (!useRights.equals(other.useRights))
            return false;
        return true;
    }

    public static class Factory {

        private static IBISTracer Tracer = IBISTracer.getTracer(Factory.class);

        public static Profile createUserProfile(String name, Set<String> useRights) {
            return new Profile(name, PROFILETYPE_USER_ROLE, null, useRights);
        }

        public static Profile createProcessProfile(String name, String comment) {
            return new Profile(name, PROFILETYPE_PROCESS_ROLE, comment, null);
        }

        /**
         * creates a profile from the given "Profile" element
         */
        @SuppressWarnings("unchecked")
        public static Profile createFromElement(Element profileElement) {
            String profileName = "";
            String comment = "";
            // A missing or blank type attribute defaults to userRole.
            String profileType = StringUtil.isSet(profileElement.attributeValue("type")) ? profileElement
                .attributeValue("type") : PROFILETYPE_USER_ROLE;
            Set<String> profileUseRights = new HashSet<String>();
            List<Element> profileElements = profileElement.elements();
            for (Element profileSubElement : profileElements) {
                String profileElementValue = profileSubElement.getText();
                // Children with blank text are skipped entirely, so an empty Name does not
                // override an earlier one.
                if (!StringUtil.isSet(profileElementValue)) {
                    continue;
                }
                // Both "Use" and "Other" children add rights, and the HashSet drops duplicates; a
                // repeated Name or Comment keeps the last non-blank value, and other element names
                // are ignored.
                if (profileSubElement.getName().equals("Use") || profileSubElement.getName().equals("Other")) {
                    profileUseRights.add(profileElementValue);
                } else if (profileSubElement.getName().equals("Name")) {
                    profileName = profileElementValue;
                } else if (profileSubElement.getName().equals("Comment")) {
                    comment = profileElementValue;
                }
            }

            if (StringUtil.isNotSet(profileName)) {
                Tracer.warn("createFromElement: Got Profile element without name");
                // A nameless element still yields a profile, named "UnnamedProfile_" plus a
                // generated id, so the constructor's null-name check is never reached from here.
                profileName = "UnnamedProfile_" + Misc.guid();
            }

            return new Profile(profileName, profileType, comment, profileUseRights);
        }
    }
}
