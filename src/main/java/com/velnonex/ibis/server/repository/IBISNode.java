/*
 * Wraps a JCR Node and layers a named repository model on top of it: nodes named ibis:Root,
 * ibis:Global, ibis:User, ibis:Group, ibis:Directory, ibis:Object and ibis:Attic form the tree,
 * and the ibis:* properties carry display name, type, UUID, version metadata, in-use markers and
 * content. Paths, owners, working roots and attic membership are all found by walking getParent()
 * upward and testing each node's JCR name. Every standard Node call is passed through to the
 * wrapped node, except that writes also raise the changed and propertiesChanged flags, so callers
 * can ask a wrapper whether it wrote anything. Content is read from either an ibis:content child
 * node or inline ibis:contentData/ibis:contentType properties, but it is written only through the
 * child node. Each valueOf call builds a fresh wrapper, so flags, forced names and forced parents
 * belong to one wrapper instance and are not shared with other wrappers of the same JCR node.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.configuration.repository.RepositoryFileUnderPath;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.io.MD5InputStream;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Binary;
import javax.jcr.InvalidItemStateException;
import javax.jcr.InvalidLifecycleTransitionException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.ItemVisitor;
import javax.jcr.MergeException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Delegating Node implementation; the fields below other than node hold per-instance state that is
 * never written to the repository by this class.
 */
public class IBISNode implements Node
{

    /**
     * Shared tracer used for debug output in match and setIBISContentStream.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISNode.class);

    /**
     * The wrapped JCR node that receives every delegated call; getIBISContentLength and
     * getIBISContentMD5 read it directly instead of going through the wrapper methods.
     */
    private final Node node;

    /**
     * Raised by addNode, by every setProperty overload and by the content setters, and never
     * cleared by this class, not even by refresh, remove or save.
     */
    private boolean changed;

    /**
     * Raised only by setProperty(boolean), setProperty(String) for names other than ibis:name,
     * setIBISContentType and setIBISContentEncoding; the other overloads such as Calendar, long
     * and Value leave it untouched.
     */
    private boolean propertiesChanged;

    /**
     * When non-null, getIBISName returns this instead of the stored ibis:name, and that override
     * also carries into getIBISPath and the other path builders.
     */
    private String forceName;


    /**
     * When non-null, getParent returns this wrapper instead of wrapping the real JCR parent, so
     * every upward walk (paths, owner, attic checks) follows the forced chain.
     */
    private IBISNode forceParent;


    /**
     * Version, tag name and the deploy fields below are plain in-memory values set by callers;
     * nothing in this class reads them back from the node or stores them on it.
     */
    private Version version;

    private String tagName;

    private String lastDeployedVersion;

    private String deploySourceSystem;

    private String deploySourceUser;

    private String deploySourceDate;

    /**
     * Lazily cached ibis:content child, filled on the first getContentNode call and reused after
     * that even if the child is later removed.
     */
    private Node contentNode;


    /**
     * Protected so that wrappers are made through valueOf or by subclasses.
     */
    protected IBISNode(Node node)
    {
        this.node = node;
    }


    /**
     * Always returns a new wrapper with clean flags and no forced name or parent.
     */
    public static IBISNode valueOf(Node node)
    {
        return new IBISNode(node);
    }

    public boolean isChanged()
    {
        return changed;
    }

    public boolean isPropertiesChanged()
    {
        return propertiesChanged;
    }

    /**
     * The equality check is against getIBISName, which prefers the forced name, so a value equal
     * to the forced name writes nothing. Because setProperty(String) skips propertiesChanged for
     * ibis:name, a rename raises only changed. A null name throws NullPointerException.
     */
    public void setIBISName(String name) throws RepositoryException
    {
        if (name.equals(getIBISName())) return;
        setProperty("ibis:name", name);
    }

    public void forceParent(IBISNode parent)
    {
        this.forceParent = parent;
    }

    public Version getIBISVersion()
    {
        return version;
    }

    public void setIBISVersion(Version version)
    {
        this.version = version;
    }

    public String getIBISTagName()
    {
        return this.tagName;
    }

    public String getLastDeployedVersion()
    {
        return lastDeployedVersion;
    }

    public void setLastDeployedVersion(String lastDeployedVersion)
    {
        this.lastDeployedVersion = lastDeployedVersion;
    }

    public void setIBISTagName(String tagName)
    {
        this.tagName = tagName;
    }

    public void setDeploySourceUser(String sourceUser)
    {
        this.deploySourceUser = sourceUser;
    }

    public String getDeploySourceUser()
    {
        return deploySourceUser;
    }


    public void setDeploySourceSystem(String sourceSystem)
    {
        this.deploySourceSystem = sourceSystem;
    }

    public String getDeploySourceSystem()
    {
        return deploySourceSystem;
    }

    public void setDeploySourceDate(String sourceDate)
    {
        this.deploySourceDate = sourceDate;
    }

    public String getDeploySourceDate()
    {
        return deploySourceDate;
    }

    public void forceIBISName(String name)
    {
        this.forceName = name;
    }

    /**
     * Order of lookup: forced name, then the ibis:name property, else null.
     */
    public String getIBISName() throws RepositoryException
    {
        if (forceName != null) return forceName;
        if (hasProperty("ibis:name"))
            return getProperty("ibis:name").getString();
        return null;
    }

    /**
     * Built recursively: each ancestor adds "/" plus its name until a Root or Global node starts
     * the path. For example, a Root named "Root" containing a User named "bob" containing an
     * Object "a.txt" gives "/Root/bob/a.txt". A missing ibis:name shows up as the text "null" in
     * the path.
     */
    public String getIBISPath() throws RepositoryException
    {
        if (isRoot() || isGlobal())
            return "/" + getIBISName();
        return this.getParent().getIBISPath() + "/" + getIBISName();
    }

    /**
     * Uses the same recursion as getIBISPath, but calls getIBISInternalPath on each ancestor.
     */
    public String getIBISInternalPath() throws RepositoryException
    {
        if (isRoot() || isGlobal())
            return "/" + getIBISName();
        return this.getParent().getIBISInternalPath() + "/" + getIBISName();
    }

    /**
     * Only objects, directories and attics add a segment; the first ancestor that is none of these
     * ends the recursion with "". For example, User > Directory "docs" > Object "a.txt" yields
     * "/docs/a.txt", and the user node itself yields "".
     */
    public String getIBISRelativePath() throws RepositoryException
    {
        if (isObject() || isDirectory() || isAttic())
        {
            return getParent().getIBISRelativePath() + "/" + getIBISName();
        }
        return "";
    }

    /**
     * Climbs until it reaches a User, Group, Global or Root node; there is no stop condition other
     * than these four, so the node must sit below one of them.
     */
    public IBISNode getIBISOwner() throws RepositoryException
    {
        IBISNode current = this;
        while (!(current.isUser() || current.isGroup() || current.isGlobal() || current.isRoot()))
        {
            current = current.getParent();
        }
        return current;
    }

    /**
     * Writes only when the value differs from the stored ibis:type; a null type throws
     * NullPointerException.
     */
    void setIBISType(String type) throws RepositoryException
    {
        if (type.equals(getIBISType())) return;
        setProperty("ibis:type", type);
    }

    public String getIBISType() throws RepositoryException
    {
        if (hasProperty("ibis:type"))
            return getProperty("ibis:type").getString();
        return null;
    }

    /**
     * Write-once guard: any existing ibis:uuid, even one set in the same session, makes this
     * throw. Use forceIBISUUID to overwrite.
     */
    void setIBISUUID(String uuid) throws RepositoryException
    {
        if (hasProperty("ibis:uuid")) throw new RepositoryException("UUID can only be set once");
        setProperty("ibis:uuid", uuid);
    }

    /**
     * Overwrites ibis:uuid without the write-once check that setIBISUUID applies.
     */
    void forceIBISUUID(String uuid) throws RepositoryException
    {
        setProperty("ibis:uuid", uuid);
    }

    public String getIBISUUID() throws RepositoryException
    {
        if (hasProperty("ibis:uuid"))
            return getProperty("ibis:uuid").getString();
        return null;
    }

    /**
     * Ignored for anything that is not an object, and also when the value would not change, so no
     * property is written needlessly.
     */
    public void setAnonymousReadable(boolean readable) throws RepositoryException
    {
        if (!isObject() || readable == isAnonymousReadable()) return;
        setProperty("ibis:anonymousRead", readable);
    }

    /**
     * Non-objects always report true; objects default to false until ibis:anonymousRead is stored.
     */
    public boolean isAnonymousReadable() throws RepositoryException
    {
        if (!isObject()) return true;
        if (hasProperty("ibis:anonymousRead"))
            return getProperty("ibis:anonymousRead").getBoolean();
        return false;
    }

    /**
     * Skips a null value, a node that is not an object, and a date equal (by Calendar.equals) to
     * the stored one. Note that Calendar.equals compares time zone and settings as well as the
     * instant.
     */
    void setIBISVersionCreated(Calendar created) throws RepositoryException
    {
        if (created == null) return;
        if (!(isObject() && !created.equals(getIBISVersionCreated()))) return;
        setProperty("ibis:versionCreated", created);
    }

    public Calendar getIBISVersionCreated() throws RepositoryException
    {
        if (hasProperty("ibis:versionCreated"))
            return getProperty("ibis:versionCreated").getDate();
        return null;
    }

    /**
     * Same skip rules as setIBISVersionCreated: null, not an object, or unchanged.
     */
    void setIBISVersionCreator(String creator) throws RepositoryException
    {
        if (creator == null) return;
        if (!(isObject() && !creator.equals(getIBISVersionCreator()))) return;
        setProperty("ibis:versionCreator", creator);
    }

    public String getIBISVersionCreator() throws RepositoryException
    {
        if (hasProperty("ibis:versionCreator"))
            return getProperty("ibis:versionCreator").getString();
        return null;
    }

    /**
     * Null comments and non-objects are ignored first, then an unchanged value is skipped.
     */
    void setIBISVersionComment(String comment) throws RepositoryException
    {
        if (comment == null || !isObject()) return;
        if (!(!comment.equals(getIBISVersionComment()))) return;
        setProperty("ibis:versionComment", comment);
    }

    public String getIBISVersionComment() throws RepositoryException
    {

        if (hasProperty("ibis:versionComment"))
            return getProperty("ibis:versionComment").getString();
        return null;
    }

    /**
     * Nothing is written for a null value, a non-object or an unchanged value. It also skips an
     * unset value when no description exists yet, so clearing an empty description does not create
     * an empty ibis:description property. An existing description can still be replaced by an
     * empty one.
     */
    void setIBISDescription(String description) throws RepositoryException
    {
        if (description == null || !isObject() || description.equals(getIBISDescription()) ||
                (!StringUtil.isSet(description) && getIBISDescription() == null)) return;
        setProperty("ibis:description", description);
    }

    public String getIBISDescription() throws RepositoryException
    {
        if (hasProperty("ibis:description"))
            return getProperty("ibis:description").getString();
        return null;
    }

    /**
     * Returns null when the walk reaches Root without finding a User, Group or Global node.
     */
    public IBISNode getIBISWorkingRoot() throws RepositoryException
    {
        return getIBISWorkingRootInternal();
    }

    public boolean isWorkingRoot() throws RepositoryException
    {
        return isUser() || isGroup() || isGlobal();
    }

    /**
     * Walks upward from this node itself, so a User, Group or Global node is its own working root;
     * Root is checked only after the working-root test fails.
     */
    private IBISNode getIBISWorkingRootInternal() throws RepositoryException
    {
        IBISNode parent = this;
        while (!parent.isWorkingRoot())
        {
            if (parent.isRoot()) return null;
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * The attic is the ibis:Attic child of the working root. Root has no attic and yields null.
     * getNode throws PathNotFoundException if the working root has no such child.
     */
    public IBISNode getIBISAttic() throws RepositoryException
    {
        IBISNode workingRoot;
        if (isUser() || isGroup() || isGlobal())
            workingRoot = this;
        else
        {
            if (isRoot()) return null;
            workingRoot = getIBISWorkingRoot();
        }
        if (workingRoot == null) return null;
        return workingRoot.getNode("ibis:Attic");
    }

    /**
     * Wraps every ibis:Directory child in iteration order, without filtering.
     */
    public List<IBISNode> getIBISDirectories()
            throws RepositoryException
    {
        List<IBISNode> list = new ArrayList<>();
        NodeIterator it = this.getNodes("ibis:Directory");
        while (it.hasNext())
        {
            list.add(IBISNode.valueOf(it.nextNode()));
        }
        return list;
    }

    /**
     * A null filter falls back to the unfiltered list. The filter sees each child's ibis:name,
     * which may be null when the child has no name property.
     */
    public List<IBISNode> getIBISDirectories(NameFilter filter)
            throws RepositoryException
    {
        if (filter == null) return getIBISDirectories();

        List<IBISNode> list = new ArrayList<>();
        NodeIterator it = this.getNodes("ibis:Directory");
        while (it.hasNext())
        {
            IBISNode node = IBISNode.valueOf(it.nextNode());
            if (filter.accept(node.getIBISName()))
                list.add(node);
        }
        return list;
    }

    /**
     * A null filter goes through getIBISObjects(), which reaches match(null) and so keeps every
     * ibis:Object child.
     */
    public List<IBISNode> getIBISObjects(NameFilter nameFilter) throws RepositoryException
    {
        if (nameFilter == null)
            return getIBISObjects();

        List<IBISNode> list = new ArrayList<>();
        NodeIterator it = this.getNodes("ibis:Object");
        while (it.hasNext())
        {
            IBISNode node = IBISNode.valueOf(it.nextNode());
            if (nameFilter.accept(node.getIBISName())) list.add(node);
        }
        return list;
    }

    /**
     * The cast picks the ListProperty overload; without it the call with null would be ambiguous
     * between the two overloads.
     */
    public List<IBISNode> getIBISObjects() throws RepositoryException
    {
        return getIBISObjects((ListProperty) null);
    }

    /**
     * Keeps each ibis:Object child whose match(filter) is true; a null filter keeps them all.
     */
    public List<IBISNode> getIBISObjects(ListProperty filter) throws RepositoryException
    {
        List<IBISNode> list = new ArrayList<>();
        NodeIterator it = this.getNodes("ibis:Object");
        while (it.hasNext())
        {
            IBISNode node = IBISNode.valueOf(it.nextNode());
            if (node.match(filter)) list.add(node);
        }
        return list;
    }

    /**
     * Each filter key present must pass, so the keys combine as AND, and the checks run in this
     * order: type, attic, fileExtension, contentType, content, fileUnderPath. A filter with no
     * known keys matches everything.
     */
    public boolean match(ListProperty filter) throws RepositoryException
    {
        // no filter to match
        if (filter == null) return true;

        // Compares by exact string; a node with no ibis:type fails whenever a type is given.
        if (filter.containsProperty("type") && !filter.getProperty("type").getStringValue().equals(getIBISType()))
            return false;

        // attic=true keeps only nodes inside an attic, attic=false keeps only nodes outside one;
        // insideAttic stops climbing at Root or Global.
        if (filter.containsProperty("attic"))
        {
            boolean attic = filter.getProperty("attic").booleanValue();
            if (attic && !insideAttic()) return false;
            if (!attic && insideAttic()) return false;
        }

        // The list is split on commas and the name must end with "." plus one of the entries. For
        // example, "xml,txt" matches "report.txt" through the second entry. The loop keeps going
        // after a hit, which does not change the result.
        if (filter.containsProperty("fileExtension"))
        {
            String fileExts = filter.getProperty("fileExtension").getStringValue();

            List<String> exts = StringUtil.explode(",", fileExts);

            boolean found = false;
            for (String ext : exts)
            {
                if (Tracer.isDebugEnabled()) Tracer.debug("match(): check repository object [" + getIBISName() + "] with file extension [" + ext + "].");
                if (getIBISName().endsWith("." + ext)) found = true;
            }
            if (!found) return false;
        }

        // Needs stored content; the node's IBISContentType decides whether the filter's
        // contentType string matches.
        if (filter.containsProperty("contentType"))
        {
            if (!hasIBISContent()) return false;
            if (!getIBISContentType().match(filter.getProperty("contentType").getStringValue()))
                return false;
        }

        // A substring search over text content only. Non-text types and content that is missing or
        // unreadable all fail.
        if (filter.containsProperty("content"))
        {
            if (!hasIBISContent()) return false;
            if (!getIBISContentType().isTextType()) return false;

            try
            {
                // Reads the whole content stream into memory and decodes it with the node's
                // encoding, UTF-8 by default. This branch returns at once, so a fileUnderPath
                // entry in the same filter is not evaluated when content is present.
                return IBISUtilsHandler.readStream(getIBISContentStream()).toString(getIBISContentEncoding()).indexOf(filter.getProperty("content").getStringValue()) != -1;
            }
            catch (IOException ex)
            {
                Tracer.debug(ex);
                return false;
            }
        }

        // Parsed into an optional exact file name plus a repository path and a recursive flag;
        // both parts must hold.
        if (filter.containsProperty("fileUnderPath"))
        {
            if (!hasIBISContent()) return false;

            String fileUnderPath = filter.getProperty("fileUnderPath").getStringValue();

            RepositoryFileUnderPath path = RepositoryFileUnderPath.build(fileUnderPath);
            String fileName = path.getFileName();

            // An empty file name means any name is accepted, and only the path test below applies.
            if (StringUtils.isNotEmpty(fileName))
            {
                String name = this.getIBISName();
                if (!name.equals(fileName))
                    return false;

            }

            // Compared against getIBISPath of the file's parent, or of this node when it is not a
            // file.
            boolean isUnderPath = this.isUnderPath(path.getRepositoryPath(), path.isRecursive());

            if (!isUnderPath) return false;

        }

        return true;
    }

    /**
     * A file is judged by its parent's location. Otherwise the path must equal repositoryPath
     * exactly; when recursive, each ancestor is tried up to Root. For example, with repositoryPath
     * "/Root/bob", a file in "/Root/bob/docs" matches only when recursive is true.
     */
    private boolean isUnderPath(String repositoryPath, boolean isRecursive) throws RepositoryException
    {

        // Passes isRecursive on, so a non-recursive check still accepts a file that sits directly
        // in the target node.
        if (this.isFile()) return this.getParent().isUnderPath(repositoryPath, isRecursive);


        String path = this.getIBISPath();

        if (path.equals(repositoryPath)) return true;

        // Stops the upward walk at Root, before getParent would move above the named tree.
        if (this.isRoot()) return false;

        if (isRecursive)
            return this.getParent().isUnderPath(repositoryPath, true);
        else
        {
            return false;
        }
    }

    /**
     * Searches all child nodes, of any kind, for the first whose ibis:name equals name; returns
     * null if none match. Each child is wrapped only for the comparison.
     */
    public IBISNode getIBISChildByName(String name)
            throws RepositoryException
    {
        NodeIterator nodes = this.getNodes();
        while (nodes.hasNext())
        {
            IBISNode child = IBISNode.valueOf((Node) nodes.next());
            if (name.equals(child.getIBISName()))
                return child;
        }
        return null;
    }

    /**
     * Starts at this node, so an attic counts as inside itself. The walk stops with false at Root
     * or Global, because neither sits inside an attic.
     */
    public boolean insideAttic() throws RepositoryException
    {
        IBISNode parent = this;
        while (!parent.isAttic())
        {
            if (parent.isRoot() || parent.isGlobal())
            {
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Starts at this node, so the Global node counts as inside itself; reaching Root first returns
     * false.
     */
    public boolean insideGlobal() throws RepositoryException
    {
        IBISNode parent = this;
        while (!parent.isGlobal())
        {
            if (parent.isRoot())
            {
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Pure string test on the display path; the trailing "/" excludes the user node itself and
     * names that only share a prefix, such as "bobby" when user is "bob".
     */
    public boolean insideUser(String user) throws RepositoryException
    {
        return getIBISPath().startsWith("/Root/" + user + "/");
    }

    public boolean isAttic() throws RepositoryException
    {
        return "ibis:Attic".equals(getName());
    }

    public boolean isGroup() throws RepositoryException
    {
        return "ibis:Group".equals(getName());
    }

    public boolean isUser() throws RepositoryException
    {
        return "ibis:User".equals(getName());
    }

    /**
     * jcr:frozenNode is the JCR name of a node's copy inside a stored version, so versioned
     * snapshots of objects count as objects too.
     */
    public boolean isObject() throws RepositoryException
    {
        return "ibis:Object".equals(getName()) || "jcr:frozenNode".equals(getName());
    }

    public boolean isFile() throws RepositoryException
    {
        return (isObject() && "RepositoryFile".equals(getIBISType()));
    }

    public boolean isRule() throws RepositoryException
    {
        return (isObject() && "RepositoryRule".equals(getIBISType()));
    }

    public boolean isDirectory() throws RepositoryException
    {
        return "ibis:Directory".equals(getName());
    }

    public boolean isRoot() throws RepositoryException
    {
        return "ibis:Root".equals(getName());
    }

    public boolean isGlobal() throws RepositoryException
    {
        return "ibis:Global".equals(getName());
    }

    /**
     * A leading dot hides a node only when its parent is not a directory; getIBISName must be
     * non-null here.
     */
    public boolean isHidden() throws RepositoryException
    {
        return getIBISName().startsWith(".") && !this.getParent().isDirectory();
    }

    /**
     * Starting use records the session user and the current time. Stopping removes both properties
     * only if they exist, because in JCR setting a property to a null Value removes it.
     */
    void setIBISInUse(boolean editing) throws RepositoryException
    {
        if (editing)
        {
            setProperty("ibis:inUseBy", this.getSession().getUserID());
            setProperty("ibis:inUseSince", Calendar.getInstance());
        }
        else
        {
            // This guard keeps a node that is not in use from being marked changed when use is
            // stopped.
            if (getIBISIsInUse())
            {
                setProperty("ibis:inUseBy", (Value) null);
                setProperty("ibis:inUseSince", (Value) null);
            }
        }
    }

    /**
     * Only ibis:inUseBy is checked; the getters below assume ibis:inUseSince was written together
     * with it.
     */
    public boolean getIBISIsInUse() throws RepositoryException
    {
        return hasProperty("ibis:inUseBy");
    }


    public Calendar getIBISInUseSince() throws RepositoryException
    {
        if (!getIBISIsInUse()) return null;
        return getProperty("ibis:inUseSince").getDate();
    }

    public String getIBISInUseBy() throws RepositoryException
    {
        if (!getIBISIsInUse()) return null;
        return getProperty("ibis:inUseBy").getString();
    }


    /**
     * Anything whose display path begins with "/Global/System" counts, except the
     * "/Global/System/Diagram Images" subtree.
     */
    public boolean isSystemElement() throws RepositoryException
    {
        String path = this.getIBISPath();
        return path.startsWith("/Global/System") && !path.startsWith("/Global/System/Diagram Images");
    }

    /**
     * Throws PathNotFoundException when ibis:content is absent, so every setter that calls this
     * needs the child to exist first.
     */
    private Node getContentNode() throws RepositoryException
    {
        if (contentNode == null) contentNode = getNode("ibis:content");
        return contentNode;
    }

    /**
     * Content lives either in an ibis:content child node or in an inline ibis:contentData
     * property.
     */
    public boolean hasIBISContent() throws RepositoryException
    {
        return hasNode("ibis:content") || hasProperty("ibis:contentData");
    }

    /**
     * The child node's jcr:mimeType wins over the inline ibis:contentType; with neither present, a
     * fresh default content type is returned.
     */
    public IBISContentType getIBISContentType() throws RepositoryException
    {
        if (hasNode("ibis:content"))
            return IBISContentType.valueOf(getContentNode().getProperty("jcr:mimeType").getString());
        else if (hasProperty("ibis:contentType"))
            return IBISContentType.valueOf(getProperty("ibis:contentType").getString());
        else
            return IBISContentType.newInstance();
    }

    /**
     * The match test against the current type skips needless writes, and null is ignored. The
     * write always goes to the ibis:content child.
     */
    public void setIBISContentType(IBISContentType type) throws RepositoryException
    {
        if (type == null || getIBISContentType().match(type)) return;
        this.changed = true;
        this.propertiesChanged = true;
        getContentNode().setProperty("jcr:mimeType", type.toString());
    }

    /**
     * Only the child node form can carry an encoding; every other case, inline content included,
     * reports UTF-8.
     */
    public String getIBISContentEncoding() throws RepositoryException
    {
        if (hasNode("ibis:content") && getContentNode().hasProperty("jcr:encoding"))
            return getContentNode().getProperty("jcr:encoding").getString();
        return "UTF-8";
    }

    /**
     * Compared case-insensitively, so "utf-8" over the UTF-8 default writes nothing.
     */
    public void setIBISContentEncoding(String encoding) throws RepositoryException
    {
        if (encoding == null || encoding.equalsIgnoreCase(getIBISContentEncoding())) return;
        this.changed = true;
        this.propertiesChanged = true;
        getContentNode().setProperty("jcr:encoding", encoding);
    }

    /**
     * Returns null when there is no content at all. The caller owns the returned stream.
     */
    public InputStream getIBISContentStream() throws RepositoryException
    {
        if (hasNode("ibis:content"))
            return getContentNode().getProperty("jcr:data").getBinary().getStream();
        if (hasProperty("ibis:contentData"))
            return getProperty("ibis:contentData").getStream();
        return null;
    }

    /**
     * The stream passes through an MD5 digest and a byte counter while the repository copies it
     * into a Binary. Size and hash are stored on this node, not on the content child; a null
     * stream is ignored.
     */
    public void setIBISContentStream(InputStream is) throws RepositoryException
    {
        if (is == null) return;
        this.changed = true;
        MD5InputStream md5 = new MD5InputStream(is);
        CountingInputStream cs = new CountingInputStream(md5);
        // createBinary reads the stream to its end, which is why the byte count and hash are only
        // read after this line; before it they would be empty.
        getContentNode().setProperty("jcr:data", getSession().getValueFactory().createBinary(cs));
        Tracer.debug("Data size: " + cs.getByteCount());
        // getByteCount returns a long, so this goes through the long overload, which raises
        // changed only.
        setProperty("ibis:contentSize", cs.getByteCount());
        setProperty("ibis:contentMD5", md5.getHash());
    }

    /**
     * Falls back to 0 when no size was stored, which also covers content stored inline.
     */
    public long getIBISContentLength() throws RepositoryException
    {
        if (node.hasProperty("ibis:contentSize")) return node.getProperty("ibis:contentSize").getLong();
        return 0;
    }


    /**
     * Falls back to an empty string when no hash was stored.
     */
    public String getIBISContentMD5() throws RepositoryException
    {
        if (node.hasProperty("ibis:contentMD5")) return node.getProperty("ibis:contentMD5").getString();
        return "";
    }

/*
	JCR standard method implementation of Node


 */

    @Override
    public void addMixin(String mixinName) throws NoSuchNodeTypeException, VersionException, ConstraintViolationException,
                                                  LockException, RepositoryException
    {
        // The standard Node methods below delegate directly to the wrapped node; only addNode,
        // setProperty, getNode and getParent add behaviour.
        node.addMixin(mixinName);
    }

    /**
     * Marks this wrapper changed and wraps the new child; the child wrapper starts with clean
     * flags of its own.
     */
    @Override
    public IBISNode addNode(String relPath) throws ItemExistsException, PathNotFoundException, VersionException, ConstraintViolationException, LockException, RepositoryException
    {
        //modifies item in session
        changed = true;
        return valueOf(node.addNode(relPath));
    }

    /**
     * Also marks this wrapper changed, but returns the raw JCR node without wrapping it.
     */
    @Override
    public Node addNode(String relPath, String primaryNodeTypeName) throws ItemExistsException, PathNotFoundException, NoSuchNodeTypeException, LockException, VersionException, ConstraintViolationException, RepositoryException
    {
        //modifies item in session
        changed = true;
        return node.addNode(relPath, primaryNodeTypeName);
    }

    @Override
    public boolean canAddMixin(String mixinName) throws NoSuchNodeTypeException, RepositoryException
    {
        return node.canAddMixin(mixinName);
    }

    @Override
    @Deprecated
    public void cancelMerge(Version version) throws VersionException, InvalidItemStateException, UnsupportedRepositoryOperationException, RepositoryException
    {
        node.cancelMerge(version);
    }

    @Override
    @Deprecated
    public Version checkin() throws VersionException, UnsupportedRepositoryOperationException, InvalidItemStateException, LockException, RepositoryException
    {
        return node.checkin();
    }

    @Override
    @Deprecated
    public void checkout() throws UnsupportedRepositoryOperationException, LockException, RepositoryException
    {
        node.checkout();
    }

    @Override
    @Deprecated
    public void doneMerge(Version version) throws VersionException, InvalidItemStateException, UnsupportedRepositoryOperationException, RepositoryException
    {
        node.doneMerge(version);
    }

    @Override
    @Deprecated
    public Version getBaseVersion() throws RepositoryException
    {
        return node.getBaseVersion();
    }

    @Override
    public String getCorrespondingNodePath(String workspaceName) throws ItemNotFoundException, NoSuchWorkspaceException, AccessDeniedException, RepositoryException
    {
        return node.getCorrespondingNodePath(workspaceName);
    }

    @Override
    public NodeDefinition getDefinition() throws RepositoryException
    {
        return node.getDefinition();
    }

    @Override
    public int getIndex() throws RepositoryException
    {
        return node.getIndex();
    }

    @Override
    @Deprecated
    public Lock getLock() throws UnsupportedRepositoryOperationException, LockException, AccessDeniedException, RepositoryException
    {
        return node.getLock();
    }

    @Override
    public NodeType[] getMixinNodeTypes() throws RepositoryException
    {
        return node.getMixinNodeTypes();
    }

    /**
     * Wrapping here is what lets getIBISAttic and getContentNode use the model methods on the
     * result.
     */
    @Override
    public IBISNode getNode(String relPath) throws PathNotFoundException, RepositoryException
    {
        return valueOf(node.getNode(relPath));
    }

    @Override
    public NodeIterator getNodes() throws RepositoryException
    {
        return node.getNodes();
    }

    @Override
    public NodeIterator getNodes(String namePattern) throws RepositoryException
    {
        return node.getNodes(namePattern);
    }

    @Override
    public Item getPrimaryItem() throws ItemNotFoundException, RepositoryException
    {
        return node.getPrimaryItem();
    }

    @Override
    public NodeType getPrimaryNodeType() throws RepositoryException
    {
        return node.getPrimaryNodeType();
    }

    @Override
    public PropertyIterator getProperties() throws RepositoryException
    {
        return node.getProperties();
    }

    @Override
    public PropertyIterator getProperties(String namePattern) throws RepositoryException
    {
        return node.getProperties(namePattern);
    }

    @Override
    public Property getProperty(String relPath) throws PathNotFoundException, RepositoryException
    {
        return node.getProperty(relPath);
    }

    @Override
    public PropertyIterator getReferences() throws RepositoryException
    {
        return node.getReferences();
    }

    @Override
    @Deprecated
    public String getUUID() throws UnsupportedRepositoryOperationException, RepositoryException
    {
        return node.getUUID();
    }

    @Override
    @Deprecated
    public VersionHistory getVersionHistory() throws UnsupportedRepositoryOperationException, RepositoryException
    {
        return node.getVersionHistory();
    }

    @Override
    public boolean hasNode(String relPath) throws RepositoryException
    {
        return node.hasNode(relPath);
    }

    @Override
    public boolean hasNodes() throws RepositoryException
    {
        return node.hasNodes();
    }

    @Override
    public boolean hasProperties() throws RepositoryException
    {
        return node.hasProperties();
    }

    @Override
    public boolean hasProperty(String relPath) throws RepositoryException
    {
        return node.hasProperty(relPath);
    }

    @Override
    @Deprecated
    public boolean holdsLock() throws RepositoryException
    {
        return node.holdsLock();
    }

    @Override
    public boolean isCheckedOut() throws RepositoryException
    {
        return node.isCheckedOut();
    }

    @Override
    public boolean isLocked() throws RepositoryException
    {
        return node.isLocked();
    }

    @Override
    public boolean isNodeType(String nodeTypeName) throws RepositoryException
    {
        return node.isNodeType(nodeTypeName);
    }

    @Override
    @Deprecated
    public Lock lock(boolean isDeep, boolean isSessionScoped) throws UnsupportedRepositoryOperationException, LockException, AccessDeniedException, InvalidItemStateException, RepositoryException
    {
        return node.lock(isDeep, isSessionScoped);
    }

    @Override
    @Deprecated
    public NodeIterator merge(String srcWorkspace, boolean bestEffort) throws NoSuchWorkspaceException, AccessDeniedException, MergeException, LockException, InvalidItemStateException, RepositoryException
    {
        return node.merge(srcWorkspace, bestEffort);
    }

    @Override
    public void orderBefore(String srcChildRelPath, String destChildRelPath) throws UnsupportedRepositoryOperationException, VersionException, ConstraintViolationException, ItemNotFoundException, LockException, RepositoryException
    {
        node.orderBefore(srcChildRelPath, destChildRelPath);
    }

    @Override
    public void removeMixin(String mixinName) throws NoSuchNodeTypeException, VersionException, ConstraintViolationException, LockException, RepositoryException
    {
        node.removeMixin(mixinName);
    }

    @Override
    @Deprecated
    public void restore(String versionName, boolean removeExisting) throws VersionException, ItemExistsException, UnsupportedRepositoryOperationException, LockException, InvalidItemStateException, RepositoryException
    {
        node.restore(versionName, removeExisting);
    }

    @Override
    @Deprecated
    public void restore(Version version, boolean removeExisting) throws VersionException, ItemExistsException, UnsupportedRepositoryOperationException, LockException, RepositoryException
    {
        node.restore(version, removeExisting);
    }

    @Override
    @Deprecated
    public void restore(Version version, String relPath, boolean removeExisting) throws PathNotFoundException, ItemExistsException, VersionException, ConstraintViolationException, UnsupportedRepositoryOperationException, LockException, InvalidItemStateException, RepositoryException
    {
        node.restore(version, relPath, removeExisting);
    }

    @Override
    @Deprecated
    public void restoreByLabel(String versionLabel, boolean removeExisting) throws VersionException, ItemExistsException, UnsupportedRepositoryOperationException, LockException, InvalidItemStateException, RepositoryException
    {
        node.restoreByLabel(versionLabel, removeExisting);
    }

    /**
     * Raises both flags, so a boolean write such as ibis:anonymousRead counts as a property
     * change.
     */
    @Override
    public Property setProperty(String name, boolean value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        propertiesChanged = true;
        return node.setProperty(name, value);
    }

    /**
     * Raises only changed; the version date and in-use time go through here.
     */
    @Override
    public Property setProperty(String name, Calendar calendar) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, calendar);
    }

    @Override
    public Property setProperty(String name, double value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value);
    }

    @Override
    @Deprecated
    public Property setProperty(String name, InputStream inputStream) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, inputStream);
    }

    @Override
    public Property setProperty(String name, long value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value);
    }

    /**
     * The parameter shadows the field, hence this.node for the delegate.
     */
    @Override
    public Property setProperty(String name, Node node) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return this.node.setProperty(name, node);
    }

    /**
     * Every String property except ibis:name raises propertiesChanged, so callers can tell a pure
     * rename from a change to other metadata.
     */
    @Override
    public Property setProperty(String name, String value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        if (!name.equals("ibis:name")) propertiesChanged = true;
        return node.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, String value, int type) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value, type);
    }

    @Override
    public Property setProperty(String name, String[] values) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, values);
    }

    @Override
    public Property setProperty(String name, String[] values, int type) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, values, type);
    }

    @Override
    public Property setProperty(String name, Value value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, Value value, int type) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value, type);
    }

    @Override
    public Property setProperty(String name, Value[] values) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, values);
    }

    @Override
    public Property setProperty(String name, Value[] values, int type) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, values, type);
    }

    @Override
    @Deprecated
    public void unlock() throws UnsupportedRepositoryOperationException, LockException, AccessDeniedException, InvalidItemStateException, RepositoryException
    {
        node.unlock();
    }

    @Override
    public void update(String srcWorkspace) throws NoSuchWorkspaceException, AccessDeniedException, LockException, InvalidItemStateException, RepositoryException
    {
        node.update(srcWorkspace);
    }

    @Override
    public void accept(ItemVisitor visitor) throws RepositoryException
    {
        node.accept(visitor);
    }

    @Override
    public Item getAncestor(int depth) throws ItemNotFoundException, AccessDeniedException, RepositoryException
    {
        return node.getAncestor(depth);
    }

    @Override
    public int getDepth() throws RepositoryException
    {
        return node.getDepth();
    }

    @Override
    public String getName() throws RepositoryException
    {
        return node.getName();
    }

    /**
     * A forced parent takes priority; otherwise each call returns a new wrapper, so changes
     * flagged on it do not show on other wrappers.
     */
    @Override
    public IBISNode getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException
    {
        if (forceParent != null) return forceParent;
        return valueOf(node.getParent());
    }

    @Override
    public String getPath() throws RepositoryException
    {
        return node.getPath();
    }

    @Override
    public Session getSession() throws RepositoryException
    {
        return node.getSession();
    }

    @Override
    public boolean isModified()
    {
        return node.isModified();
    }

    @Override
    public boolean isNew()
    {
        return node.isNew();
    }

    @Override
    public boolean isNode()
    {
        return node.isNode();
    }

    @Override
    public boolean isSame(Item otherItem) throws RepositoryException
    {
        return node.isSame(otherItem);
    }

    /**
     * Discarding session changes here leaves the changed flags as they were.
     */
    @Override
    public void refresh(boolean keepChanges) throws InvalidItemStateException, RepositoryException
    {
        //modifies item in session
        node.refresh(keepChanges);
    }

    @Override
    public void remove() throws VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        //modifies item in session
        node.remove();
    }

    @Override
    @Deprecated
    public void save() throws AccessDeniedException, ItemExistsException, ConstraintViolationException, InvalidItemStateException, ReferentialIntegrityException, VersionException, LockException, NoSuchNodeTypeException, RepositoryException
    {
        //modifies item in session
        node.save();
    }


    @Override
    public Property setProperty(String name, Binary value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value);
    }

    @Override
    public Property setProperty(String name, BigDecimal value) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException
    {
        changed = true;
        return node.setProperty(name, value);
    }

    @Override
    public NodeIterator getNodes(String[] nameGlobs) throws RepositoryException {
        return node.getNodes(nameGlobs);
    }

    @Override
    public PropertyIterator getProperties(String[] nameGlobs) throws RepositoryException {
        return node.getProperties(nameGlobs);
    }

    @Override
    public String getIdentifier() throws RepositoryException {
        return node.getIdentifier();
    }

    @Override
    public PropertyIterator getReferences(String name) throws RepositoryException {
        return node.getReferences(name);
    }

    @Override
    public PropertyIterator getWeakReferences() throws RepositoryException {
        return node.getWeakReferences();
    }

    @Override
    public PropertyIterator getWeakReferences(String name) throws RepositoryException {
        return node.getWeakReferences(name);
    }

    @Override
    public void setPrimaryType(String nodeTypeName) throws NoSuchNodeTypeException, VersionException, ConstraintViolationException, LockException, RepositoryException {
        node.setPrimaryType(nodeTypeName);
    }

    @Override
    public NodeIterator getSharedSet() throws RepositoryException {
        return node.getSharedSet();
    }

    @Override
    public void removeSharedSet() throws VersionException, LockException, ConstraintViolationException, RepositoryException {
        node.removeSharedSet();
    }

    @Override
    public void removeShare() throws VersionException, LockException, ConstraintViolationException, RepositoryException {
        node.removeShare();
    }

    @Override
    public void followLifecycleTransition(String transition) throws UnsupportedRepositoryOperationException, InvalidLifecycleTransitionException, RepositoryException {
        node.followLifecycleTransition(transition);
    }

    @Override
    public String[] getAllowedLifecycleTransistions() throws UnsupportedRepositoryOperationException, RepositoryException {
        return node.getAllowedLifecycleTransistions();
    }



    /**
     * Any RepositoryException raised while building the text is caught and turned into an error
     * string instead of being thrown.
     */
    @Override
    public String toString()
    {
        try
        {
            return "IBISNode{"
                    + " ibisPath='" + getIBISPath() + "'"
                    + " ibis:uuid='" + getIBISUUID() + "'"
                    + " path='" + this.getPath() + "'"
                    + " identifier='" + this.getIdentifier() + "'"
                    + "}";
        }
        catch (RepositoryException e)
        {
            return "[IBISNode (error getting IBISPath/UUID:" + e.getMessage() + ")]";
        }
    }

    /**
     * Receives a child's ibis:name, which may be null, and returns true to keep that child.
     */
    public interface NameFilter {
        boolean accept(String name);
    }
}
