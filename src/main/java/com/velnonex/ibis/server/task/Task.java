/*
 * Persists a task as a Hibernate entity and converts it to and from an XML element named Task
 * using StAX readers and writers. The entity owns its units, names, descriptions, additional
 * string fields and history entries through cascading one-to-many collections. Each element gets a
 * back reference to the task when it is added through the add and set methods.
 * read(XMLStreamReader) fills the fields from the Task attributes and child elements. The write
 * overloads all lead to write(lang, streamWriter, units), which emits the same attribute and
 * element names, optionally narrowed to one language and a subset of units. Transient members hold
 * an in-memory state flag, sortable field values and an optional cache of the users computed for
 * the units.
 */
package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.OptimisticLock;

/**
 * Represents a structured task. Each task is connected to at least one Name and
 * Description and performable by at least one unit or actor. The unit contains
 * possible users (actors) which can work on the structured task
 *
 */
@Entity
public class Task implements Serializable {

    /**
     * Persisted by ordinal (see the action field), so inserting or reordering constants changes
     * the meaning of stored rows. Any action string that is not one of these names is mapped to
     * App by setAction.
     */
    public static enum Action {
        Form, Info, App, ICRArrangement, ICRValidation, SCTask
    }
    
    /**
     * Kept only in memory; write emits it as the state attribute when it is set, and read does not
     * parse it back.
     */
    public static enum State {
        NEW, UPDATED, DELETED
    }
    
    /**
     * Primary key and the only basis of equals and hashCode; the default constructor fills it with
     * a random UUID string, whose 36 characters match the column length.
     */
    @Id
    @Column(length=36)
    private String taskId;
    /**
     * Hibernate optimistic-lock version; the child collections and the locked field are excluded
     * from it, so changing only those does not increment this counter.
     */
    @Version
    private int version;
    private long process;
    private long module;
    private long creation;
    private long expiration;
    /**
     * Stored as the enum ordinal number, e.g. Form as 0 and SCTask as 5.
     */
    @Enumerated(EnumType.ORDINAL)
    private Action action;
    private long wait;
    private boolean timeoutError;
    private boolean testMode;
    private boolean popup;
    private boolean inactive;
    private boolean link;
    @Column(length=36)
    private String delegateRuleSetId;
    @Column(length=128)
    private String restrictDelegationToRole;
    @Column(length=36)
    private String ownerId;

    /** ICR-only API */
    @Column(length=128)
    private String icrProjectName;
    private boolean icrReturnOnlyResults;
    private boolean icrShowAllValidatedInfo;
    
    @Column(length=128)
    private String executeUser;
    
    @Column(length=128)
    private String client;

    @Column(length=128)
    private String serverURL;
    /**
     * Excluded from optimistic locking, so setting or clearing the lock holder does not increment
     * version.
     */
    @Column(length=128)
    @OptimisticLock(excluded=true)
    private String locked;
    @Column(length=128)
    private String allocated;
    @Column(length=128)
    private String profile;

    public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

    /**
     * Loaded eagerly with one subselect for all tasks of a query; DELETE_ORPHAN deletes a unit
     * from the database once it is removed from this set, and the unit's task property, set in
     * addUnit, is the owning side.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy="task")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @OptimisticLock(excluded=true)
    private Set<Unit> units = new HashSet<Unit>();

    /**
     * Keyed by AdditionalStringField.generateHashCode(name, language), so there is one entry per
     * name and language pair; a second add with the same pair replaces the first.
     */
    @OneToMany(cascade= CascadeType.ALL, fetch=FetchType.EAGER, mappedBy = "task")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @OptimisticLock(excluded=true)
    private Map<Integer, AdditionalStringField> stringFields = new HashMap<Integer, AdditionalStringField>();

    /**
     * Keyed by the hash code of the language string, so there is one name per language; setName
     * with a language already present replaces the entry.
     */
    @OneToMany(cascade= CascadeType.ALL, fetch=FetchType.EAGER, mappedBy = "task")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @OptimisticLock(excluded=true)
    private Map<Integer, Name> names = new HashMap<Integer, Name>();

    /**
     * Keyed like names: one description per language hash, with later entries replacing earlier
     * ones.
     */
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy = "task")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @OptimisticLock(excluded=true)
    private Map<Integer, Description> descriptions = new HashMap<Integer, Description>();
    
    /**
     * Held in a HashSet, so entries come out in no fixed order; in XML each becomes a History
     * element holding its own Description children.
     */
    @OneToMany(cascade= CascadeType.ALL, fetch=FetchType.EAGER, mappedBy = "task")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @OptimisticLock(excluded=true)
    /*
     * history for this task
     */
    private Set<History> histories =
    	new  HashSet<History>();

    // non-perstisting members below:
    @Transient
    private State state;
    /**
     * Not persisted; holds Comparable values under Integer keys that callers put and read back,
     * separate from stringFields.
     */
    @Transient
    private Map<Integer, Comparable> comparableAdditionalFieldValues = new HashMap<Integer, Comparable>();

    /**
     * If you set this flag to true, this Task will cache all its corresponding users
     * so they do not have to be re-computed when calling getTaskUsersContext().
     */
    @Transient
    private boolean useTaskUsersCache = false;
    /**
     * Null until getTaskUsersContext computes it while useTaskUsersCache is true; reset to null
     * when caching is switched off.
     */
    @Transient
    private Collection<String> taskUsersCache = null;

    /**
     * Creates a new structured task with an unique id.
     */
    public Task() {
        super();
        // A random UUID gives each new task a distinct id before it is ever stored.
        taskId = UUID.randomUUID().toString();
    }

    public Task(String taskId) {
        super();
        // The id may be null here, but equals and hashCode then throw NullPointerException.
        this.taskId = taskId;
    }
    /**
     * the task state
     */
    public void setState(State state) {
        this.state = state;
    }
    public State getState() {
        return state;
    }
    
    /**
     * The id of this task.
     * @return String with the id.
     */
    public String getId() {
        return taskId;
    }

    /**
     * sets the task ID
     * @param id
     */
    public void setId(String id) {
    	// Changes the value hashCode returns, so a task must not get a new id while it sits in a
    	// hash-based collection, or it can no longer be found there.
    	this.taskId = id;
    }

    /**
     * Adds a name to this task.
     * @param name
     */
    public void setName(Name name) {
        // The back reference is set before storing so that Hibernate writes the task key from the
        // name side (mappedBy).
        name.setTask(this);
        // The key is language.hashCode(), the same value getI18nName expects; a null language
        // throws NullPointerException here.
        Integer langHash = name.language.hashCode();

        names.put(langHash, name);
    }

    /**
     * Returns the live values view of the map, in hash order rather than sorted by language.
     */
    public Collection<Name> getNames() {
        return names.values();
    }

    /**
     * Takes the language's hash code, not the language itself, e.g. getI18nName("en".hashCode());
     * returns an empty string when no name exists for it.
     */
    public String getI18nName(Integer langHash) {
        Name name = names.get(langHash);
        if (name != null) {
            return name.getName();
        } else {
            return "";
        }
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public void setDescription(Description description) {
        description.setTask(this);
        // Uses the same language-hash key as setName, so getI18nDescription must be called with
        // the language's hashCode().
        Integer langHash = description.getLanguage().hashCode();
        descriptions.put(langHash, description);
    }

    public Collection<Description> getDescriptions() {
        return descriptions.values();
    }

    public String getI18nDescription(Integer langHash) {
        Description desc = descriptions.get(langHash);
        if (desc != null) {
            return desc.getDescription();
        } else {
            return "";
        }
    }

    /**
     * Adds a unit responsible for this task.
     * @param unit
     */
    public void addUnit(Unit unit) {
        // The back reference lets Hibernate store the task key on the unit row.
        unit.setTask(this);
        units.add(unit);
    }

    /**
     * All units responsible for this task.
     * @return Collection with the units.
     */
    public Collection<Unit> getUnits() {
        // PATCH to ensure that we always get the same units in the same order
        return Unit.getSortedByName(units);
    }

    public String getServerURL() {
        return this.serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public long getProcess() {
        return process;
    }

    public void setProcess(long process) {
        this.process = process;
    }

    public long getModule() {
        return module;
    }

    public void setModule(long module) {
        this.module = module;
    }

    public long getCreation() {
        return creation;
    }

    public void setCreation(long creation) {
        this.creation = creation;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Holds the original action string when setAction fell back to App; otherwise it keeps its
     * earlier value.
     */
    public String getProfile() {
        return profile;
    }

    public String getRestrictDelegationToRole() {
        return restrictDelegationToRole;
    }

    public void setRestrictDelegationToRole(String restrictDelegationToRoleString) {
        this.restrictDelegationToRole = restrictDelegationToRoleString;
    }

    /**
     * Accepts the name of an Action constant; any other string, e.g. "invoice", becomes Action.App
     * with profile set to that string, and write later emits the profile instead of App. A null
     * string makes valueOf throw NullPointerException, which is not caught.
     */
    public void setAction(String actionString) {
        Action action;
        try {
            action = Task.Action.valueOf(actionString);
        } catch (IllegalArgumentException e) {
            action = Task.Action.App;
            profile = actionString;
        }
        this.action = action;
    }

    public long getWait() {
        return wait;
    }

    public void setWait(long wait) {
        this.wait = wait;
    }

    public boolean isTimeoutError() {
        return timeoutError;
    }

    public void setTimeoutError(boolean timeoutError) {
        this.timeoutError = timeoutError;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }


    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    public String getAllocated() {
        return allocated;
    }

    public void setAllocated(String allocated) {
        this.allocated = allocated;
    }

    public String getIcrProjectName() {
        return icrProjectName;
    }

    public void setIcrProjectName(String icrProjectName) {
        this.icrProjectName = icrProjectName;
    }

    public boolean isIcrReturnOnlyResults() {
        return icrReturnOnlyResults;
    }

    public void setIcrReturnOnlyResults(boolean icrReturnOnlyResults) {
        this.icrReturnOnlyResults = icrReturnOnlyResults;
    }

    public boolean isIcrShowAllValidatedInfo() {
        return icrShowAllValidatedInfo;
    }

    public void setIcrShowAllValidatedInfo(boolean icrShowAllValidatedInfo) {
        this.icrShowAllValidatedInfo = icrShowAllValidatedInfo;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public String getDelegateRuleSetId() {
        return delegateRuleSetId;
    }

    public void setDelegateRuleSetId(String delegateRuleSetId) {
        this.delegateRuleSetId = delegateRuleSetId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getExecuteUser() {
        // Null is reported as an empty string, and write then omits the attribute.
        return executeUser != null ? executeUser : "";
    }

    public void setExecuteUser(String executeUser) {
        this.executeUser = executeUser;
    }

    /**
     * @return the client this task is assigned to
     */
    public String getClient() {
       // Null is reported as an empty string; this value is also passed to the task generator in
       // getTaskUsersContext.
       return client != null ? client : "";
    }

    /**
     * sets the client for this task
     * @param client
     */
    public void setClient(String client) {
       this.client = client;
    }

    /**
     * All additional string fields of this task.
     * @return Collection with the string fields.
     */
    public Collection<AdditionalStringField> getStringFields() {
        // Live view of the map values, in hash order of the name and language keys.
        return stringFields.values();
    }

    /**
     * Adds a additional string field.
     * @param field
     */
    public void addAdditionalStringField(AdditionalStringField field) {
        field.setTask(this);
        // The same key is used by getStringField(Integer), so callers look fields up with
        // generateHashCode(name, language).
        Integer key = AdditionalStringField.generateHashCode(field.getName(), field.getLanguage());
        stringFields.put(key, field);
    }

    public AdditionalStringField getStringField(Integer key) {
        return this.stringFields.get(key);
    }

    /**
     * Linear scan that returns the first field with this name in map iteration order, whatever its
     * language; returns null if none matches.
     */
    public AdditionalStringField getStringField(String name){
        for (AdditionalStringField field : this.getStringFields()) {
            if(field.getName().equals(name)){
                return field;
            }
        }
        return null;
    }

    /**
     * Copies index, language and value onto every stored field with the same name, in any
     * language. The map key of those fields is not recomputed, so getStringField(Integer) still
     * finds them under their former name and language hash. Only when no name matches is the field
     * added as a new entry.
     */
    public void setAdditionalStringField(AdditionalStringField field){
        boolean overwritten = false;
        for (AdditionalStringField f : this.getStringFields()) {
            if(f.getName().equals(field.getName())){
                f.setIndex(field.getIndex());
                f.setLanguage(field.getLanguage());
                f.setValue(field.getValue());
                overwritten = true;
            }
        }
        if(!overwritten){
            this.addAdditionalStringField(field);
        }
    }

    /**
     * Get all delegations
     * @return
     */
    public Collection<History> getHistories() {
        // Returns the backing set itself, so changes made through it affect the persisted history
        // collection.
        return this.histories;
    }

    /**
     * adds delegations to this task
     * @param delegation
     */
    public void addHistory(History delegation) {
        // The back reference ties the history row to this task.
        delegation.setTask(this);
        this.histories.add(delegation);
    }

//----------------------------------------------------------------------------

    /**
     * puts additional comparable string value
     * @param key
     * @param value
     */
    public void putComparableAdditionalFieldValue(Integer key, Comparable value){
        // Overwrites any earlier value for the key; nothing here is persisted or written to XML.
        this.comparableAdditionalFieldValues.put(key, value);
    }

    /**
     * returns the additional field value
     * @param key
     * @return
     */
    public Comparable getComparableAdditionalFieldValue(Integer key){
        return this.comparableAdditionalFieldValues.get(key);
    }

    /**
     * Reads the task from an inputstream. Make sure, that the input stream contains
     * the xml start element of the Task xml root node. Reading will stop when the corresponding
     * end element of the task root xml node was read.
     * @param inputStream the inputstream
     */
    public void read(InputStream inputStream) {
        XMLInputFactory inputFactory;
        try {
            inputFactory = XMLProcessorUtil.getXmlInputFactory();
            // The reader is created with the configured server encoding passed explicitly.
            XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream, ServerConfiguration.getServerEncoding());
            // A fresh reader starts at START_DOCUMENT, which read(reader) skips with its first
            // next() call, so the Task start tag is the first element examined.
            read(reader);
            reader.close();
        } catch (XMLStreamException e) {
            // Stream errors are rethrown unchecked; the boolean from read(reader) is dropped, so a
            // Task without an id goes unnoticed here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the task from the xmlstreamreader, stops reading when the corresponding xml end element of the root xml task node
     * was processed.
     * @param streamReader
     * @return if read completely (meaning the Task id has ben set correctly too!)
     */
    public boolean read( XMLStreamReader streamReader ) {
        // Becomes true only when a Task start tag carries an id attribute.
        boolean taskHasBeenRead = false;
        try {
            // The reader's current event is consumed without inspection, so callers must place it
            // before the Task start tag, not on it, or the Task attributes are skipped.
            int event = streamReader.next();
			// Non-null only between a History start tag and its end tag, so Description elements
			// in that range attach to the history entry instead of the task.
			History history = null;
            while (event != XMLStreamReader.END_DOCUMENT) {
                String elementName = null;
                switch (event) {
                    case XMLStreamReader.START_ELEMENT:
                        elementName = streamReader.getLocalName();
                        // A missing attribute leaves the current field value unchanged; a numeric
                        // attribute that is present but not a number throws NumberFormatException,
                        // which is not caught here.
                        if (elementName.equals("Task")) {
                            //Read information about Task
                            String id = streamReader.getAttributeValue(null, "id");
                            if (id != null) {
                                taskHasBeenRead = true;
                                setId(id);
                            }
                            String process = streamReader.getAttributeValue(null, "process");
                            if (process != null) {
                                setProcess(Long.parseLong(process));
                            }

                            String module = streamReader.getAttributeValue(null, "module");
                            if (module != null) {
                                setModule(Long.parseLong(module));
                            }


                            String creation = streamReader.getAttributeValue(null, "creation");
                            if (creation != null) {
                                setCreation(Long.parseLong(creation));
                            }
                            String expiration = streamReader.getAttributeValue(null, "expiration");
                            if (expiration != null) {
                                setExpiration(Long.parseLong(expiration));
                            }
                            String action = streamReader.getAttributeValue(null, "action");
                            if (action != null) {
                                setAction(action);
                            }
                            String wait = streamReader.getAttributeValue(null, "wait");
                            if (wait != null) {
                                setWait(Long.parseLong(wait));
                            }
                            String test = streamReader.getAttributeValue(null, "test");
                            if (test != null) {
                                setTestMode(Boolean.parseBoolean(test));
                            }
                            String locked = streamReader.getAttributeValue(null, "locked");
                            if (locked != null) {
                                setLocked(locked);
                            }
                            String link = streamReader.getAttributeValue(null, "link");
                            if (link != null) {
                                setLink(Boolean.parseBoolean(link));
                            }
                            String allocated = streamReader.getAttributeValue(null, "allocated");
                            if (allocated != null) {
                                setAllocated(allocated);
                            }
                            String popup = streamReader.getAttributeValue(null, "popup");
                            if (popup != null) {
                                setPopup(Boolean.parseBoolean(popup));
                            }
                            String inactive = streamReader.getAttributeValue(null, "inactive");
                            if (inactive != null) {
                                setInactive(Boolean.parseBoolean(inactive));
                            }
                            String delegateRuleSetId = streamReader.getAttributeValue(null, "delegateRuleSetId");
                            if (delegateRuleSetId != null) {
                                setDelegateRuleSetId(delegateRuleSetId);
                            }
                            String restrictDelegationToRoleVar = streamReader.getAttributeValue(null, "restrictDelegationToRole");
                            if (restrictDelegationToRoleVar != null) {
                                setRestrictDelegationToRole(restrictDelegationToRoleVar);
                            }
                            String ownerId = streamReader.getAttributeValue(null, "ownerId");
                            if (ownerId != null) {
                                setOwnerId(ownerId);
                            }
                            String executeUser = streamReader.getAttributeValue(null, "executeUser");
                            // Unlike the other attributes, this is set even when absent, so a
                            // missing executeUser clears any earlier value to null.
                            setExecuteUser(executeUser);

                            String client = streamReader.getAttributeValue(null, "client");
                            if(client != null){
                               setClient(client);
                            }

                            String icrProjectName = streamReader.getAttributeValue(null, "icrProjectName");
                            if (icrProjectName != null) {
                                    setIcrProjectName(icrProjectName);
                            }

                            String icrReturnOnlyResults = streamReader.getAttributeValue(null, "icrReturnOnlyResults");
                            if (icrReturnOnlyResults != null) {
                                    setIcrReturnOnlyResults(Boolean.parseBoolean(icrReturnOnlyResults));
                            }

                            String icrShowAllValidatedInfo = streamReader.getAttributeValue(null, "icrShowAllValidatedInfo");
                            if (icrShowAllValidatedInfo != null) {
                                    setIcrShowAllValidatedInfo(Boolean.parseBoolean(icrShowAllValidatedInfo));
                            }

                        } else if (elementName.equals("Name")) {
                            //Read a name
                            String lang = streamReader.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
                            // getElementText leaves the reader on this element's end tag, so the
                            // following next() moves past it.
                            String text = streamReader.getElementText();
                            setName(new Name(lang, text));
                        } else if (elementName.equals("Description")) {
                            String lang = streamReader.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
                            String text = streamReader.getElementText();
                            // Descriptions inside a History element go to that entry; all others
                            // become task descriptions.
                            if (history != null){
                            	history.addDescription(new HistoryDescription(lang, text));
                            }
                            else {
                            	setDescription(new Description(lang, text));
                            }
                        } else if (elementName.equals("Unit")) {
                            String name = streamReader.getAttributeValue(null, "name");
                            String type = streamReader.getAttributeValue(null, "type");
                            // Unit.Type.valueOf throws for a missing or unknown type attribute,
                            // which aborts the read.
                            Unit unit = new Unit(name, Unit.Type.valueOf(type));

                            addUnit(unit);
                        } else if (elementName.equals("Field")) {
                            String lang = streamReader.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
                            String name = streamReader.getAttributeValue(null, "name");
                            String index = streamReader.getAttributeValue(null, "index");
                            // The type attribute is read and ignored; write always emits String
                            // for it.
                            streamReader.getAttributeValue(null, "type");
                            String text = streamReader.getElementText();
                            // A missing index attribute makes Integer.parseInt throw
                            // NumberFormatException.
                            addAdditionalStringField(new AdditionalStringField(name, lang, Integer.parseInt(index), text));
                        } else if (elementName.equals("History")){
						    String user = streamReader.getAttributeValue(null, "user");
							String target = streamReader.getAttributeValue(null, "target");
                            String timestamp = streamReader.getAttributeValue(null, "timestamp");
                            String type = streamReader.getAttributeValue(null, "type");
                            // A missing timestamp or unknown type throws; otherwise the new entry
                            // stays current so that the Description elements that follow become
                            // its descriptions.
                            history = new History(user, target, Long.valueOf(timestamp), History.Type.valueOf(type));
                            this.addHistory(history);
                        }
                        break;
                    case XMLStreamReader.END_ELEMENT:
                        elementName = streamReader.getLocalName();
						// Closing History ends the description routing, so later Description
						// elements belong to the task again.
						if ( elementName.equals("History") ) {
							history = null;
						}
                        if (elementName.equals("Task")) {
                            // Stops at the Task end tag, leaving any further content in the stream
                            // unread.
                            return taskHasBeenRead;
                        }
                        break;
                }
                // Elements with other names, and their text, are passed over by this loop.
                event = streamReader.next();
            }

        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } 
        // Reached only if the document ends before a Task end tag.
        return taskHasBeenRead;
    }

    public void write(OutputStream output) {
        // A null language writes every name, description and field.
        write(null, output);
    }

    /**
     * writes this task to an outputstream.
     * @param output
     */
    public void write(String lang, OutputStream output) {
        XMLStreamWriter streamWriter;
        try {
            // Wraps the stream in a writer using the server encoding; writeStartDocument then adds
            // the XML declaration, which toString leaves out.
            streamWriter = new IBISXMLStreamWriter(
            		new OutputStreamWriter(output, ServerConfiguration.getServerEncoding()));
            streamWriter.writeStartDocument();
            // Writes the whole task with no unit filter.
            write(lang, streamWriter);
            streamWriter.writeEndDocument();
            streamWriter.close();
 
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } catch(UnsupportedEncodingException e){
            throw new RuntimeException(e);
        }

    }

    /**
     * returns an inputstream with the task xml in it.
     * @return
     */
    public InputStream toInputStream() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        write(outputStream);
        // Serialises the whole task in the server encoding, without a language filter, so the
        // bytes can be fed back to read(InputStream).
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * writes this task into the xml stream writer
     * @param streamWriter
     */
    public void write(String lang, XMLStreamWriter streamWriter) {
        // A null unit filter writes every unit.
        write(lang, streamWriter, null);
    }

	/**
	 * Returns the node name from the configuration data facade, or an empty string when the data
	 * facade, its configuration facade or the node name is null.
	 */
	static String getClusterNodeName() {
		String name = "";
		DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
		if (dataFacade != null){
			ConfigurationDataFacade configurationDataFacade = dataFacade.getConfigurationDataFacade();							
			if (configurationDataFacade != null){							
				NodeName nodeName = configurationDataFacade.getNodeName();
				if (nodeName != null) {
					name = nodeName.getName();
				}
			}
		}
		return name;
	}
	
    /**
     * writes this task as xml to the given stream writer. if units is null
     *   the whole task will be written. otherwise only units which are in
     *   units will be written
     * @param streamWriter
     * @param units
     */
    public void write(String lang, XMLStreamWriter streamWriter, Collection<Unit> units) {
        try {
            streamWriter.writeStartElement("Task");

            // Without an id attribute, read would report the task as not read completely.
            if(getId() != null){
                streamWriter.writeAttribute("id", getId());
            }

            // Numeric attributes are always written, zero included, while the boolean ones below
            // appear only when true, so read leaves absent booleans at their defaults.
            streamWriter.writeAttribute("process", "" + getProcess());
            streamWriter.writeAttribute("creation", "" + getCreation());
            streamWriter.writeAttribute("expiration", "" + getExpiration());
            // For App the profile string is written in place of the constant, e.g.
            // action="invoice", which setAction maps back to App with that profile.
            streamWriter.writeAttribute("action",  "" + (getAction()==Task.Action.App?getProfile():getAction()));

            streamWriter.writeAttribute("wait",  "" + getWait());
            
            boolean link = isLink();
            if (link){
            	streamWriter.writeAttribute("link",  "" + link);
            }

            boolean testMode = isTestMode();
            if(testMode){
                streamWriter.writeAttribute("test", "" + testMode);
            }
            
            boolean popup = isPopup();
            if (popup) {
            	streamWriter.writeAttribute("popup", "" + popup);
            }

            String executeUser = getExecuteUser();
            if(executeUser != null && executeUser.length() > 0){
                streamWriter.writeAttribute("executeUser", executeUser);
            }

            String client = getClient();
			if(client != null && client.length() > 0){
				streamWriter.writeAttribute("client",client);
			}

            boolean inactive = isInactive();
            if(inactive){
                streamWriter.writeAttribute("inactive", "" + inactive);
            }

            // The ICR attributes are emitted only for ICRValidation tasks.
            if(this.getAction() == Task.Action.ICRValidation){
                streamWriter.writeAttribute("icrProjectName", "" + getIcrProjectName());
                streamWriter.writeAttribute("icrReturnOnlyResults", ""+ isIcrReturnOnlyResults());
                streamWriter.writeAttribute("icrShowAllValidatedInfo", ""+ isIcrShowAllValidatedInfo());
            }
            
            String delegateRuleSetId = getDelegateRuleSetId();
            if (delegateRuleSetId != null) {
            	streamWriter.writeAttribute("delegateRuleSetId", delegateRuleSetId);
            }

            String restrictDelegationToRoleVar = getRestrictDelegationToRole();
            if (StringUtil.isSet(restrictDelegationToRoleVar)) {
                streamWriter.writeAttribute("restrictDelegationToRole", restrictDelegationToRoleVar);
            }

            String ownerId = getOwnerId();
            if (ownerId != null && ownerId.length() > 0) {
            	streamWriter.writeAttribute("ownerId", ownerId);
            }
            String locked = getLocked();
            if (locked != null && locked.length() > 0) {
                streamWriter.writeAttribute("locked", locked);
            }

            String allocated = getAllocated();
            // Written even when empty, unlike locked and ownerId, which need a non-empty value.
            if (allocated != null) {
                streamWriter.writeAttribute("allocated", allocated);
            }

            if (state != null) {
                streamWriter.writeAttribute("state", state.toString());
            }

            //write names; the last one is written if none matched the language
            int c = names.size();
            // c counts down the remaining names. On the last one --c reaches 0, so that name is
            // written when no earlier one matched lang. Any write sets c to -1, after which --c
            // stays negative and only exact language matches are written. With three names and
            // lang "de" matching none, c goes 2, 1, 0 and the third is written; if the first
            // matched, c goes to -1, then -2 and -3.
            for (Name name : getNames()) {
                if (--c == 0 || lang == null || lang.equals(name.getLanguage())) {
                    streamWriter.writeStartElement("Name");
                    streamWriter.writeAttribute("xml","http://www.w3.org/XML/1998/namespace",
                            "lang", name.getLanguage());
                    streamWriter.writeCharacters(name.getName()==null?"":name.getName());
                    streamWriter.writeEndElement();

                    c = -1;
                }
            }

            //write description
            c = descriptions.size();
            // Same countdown fallback as for names, applied to descriptions.
            for(Description description : getDescriptions()){
                if (--c == 0 || lang == null || lang.equals(description.getLanguage())) {
                    streamWriter.writeStartElement("Description");
                    streamWriter.writeAttribute("xml","http://www.w3.org/XML/1998/namespace",
                            "lang", description.getLanguage());
                    streamWriter.writeCharacters(description.getDescription()==null?"":description.getDescription());
                    streamWriter.writeEndElement();

                    c = -1;
                }
            }

            //write units
            if (units != null) {
                // PATCH to ensure that we always get the same units in the same order
                units = Unit.getSortedByNameAndType(units);
            }
            // Iterates in name order from getUnits; with a filter given, only units it contains
            // are written, and the sorted copy made above is used only for that contains check.
            for(Unit unit : getUnits()){
                if(units != null && !units.contains(unit)) {
                    continue;
                }
                streamWriter.writeStartElement("Unit");
                // A null name or type becomes an empty attribute, and read rejects an empty type
                // through Unit.Type.valueOf.
                streamWriter.writeAttribute("name", unit.getName()==null?"":unit.getName());
                streamWriter.writeAttribute("type", unit.getType()==null?"":""+unit.getType());
                streamWriter.writeEndElement();
            }

            c = getStringFields().size();
            //write additional data
            for(AdditionalStringField field : getStringFields()){
                // Same countdown, but shared by all fields whatever their names, so with a
                // language filter at most one non-matching field in total is written as the
                // fallback.
                if (--c == 0 || lang == null || lang.equals(field.getLanguage())) {
                    streamWriter.writeStartElement("Field");
                    streamWriter.writeAttribute("xml","http://www.w3.org/XML/1998/namespace",
                            "lang", field.getLanguage());
                    streamWriter.writeAttribute("name", field.getName());
                    streamWriter.writeAttribute("index", "" + field.getIndex());
                    streamWriter.writeAttribute("type", "String");
                    streamWriter.writeCharacters(field.getValue()==null? "": field.getValue());
                    streamWriter.writeEndElement();
                    c = -1;
                }
            }
            
            for (History history: this.getHistories()) {
            	 streamWriter.writeStartElement("History");
                streamWriter.writeAttribute("user", history.getUser()==null?"":history.getUser());
                streamWriter.writeAttribute("target", history.getTarget()==null?"":history.getTarget());
                // Written as a decimal number, which read parses with Long.valueOf.
                streamWriter.writeAttribute("timestamp", history.getTimestamp()==null?"":""+history.getTimestamp());
                streamWriter.writeAttribute("type", history.getType()==null?"":""+history.getType());
                // Each history restarts the countdown over its own descriptions.
                c = history.getDescriptions().size();
                for (HistoryDescription description : history.getDescriptions()) {
                    if (--c == 0 || lang == null || lang.equals(description.getLanguage())) {
                        streamWriter.writeStartElement("Description");
                        streamWriter.writeAttribute("xml","http://www.w3.org/XML/1998/namespace",
                                "lang", description.getLanguage());
                        streamWriter.writeCharacters(description.getDescription()==null?"":description.getDescription());
                        streamWriter.writeEndElement();
                        c = -1;
                    }
                }
                // Closes History so that read stops routing descriptions to this entry.
                streamWriter.writeEndElement();
            }
            
            // Closes Task, where read stops.
            streamWriter.writeEndElement();

        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
        
    }


    @Override
    public String toString() {
        // Writes XML without a document declaration and without a language filter.
        return toString(null);
    }

    public String toString(String lang) {
        // Uses the default StAX factory rather than XMLProcessorUtil or IBISXMLStreamWriter, and
        // turns the bytes into a string with the platform default charset.
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        XMLStreamWriter streamWriter;
        try {
            streamWriter = outputFactory.createXMLStreamWriter(output);
            write(lang, streamWriter);
            streamWriter.close();
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
        return output.toString();
    }



    /**
     * delegates to id.hashCode
     */
    public int hashCode(){
    	// Throws NullPointerException when the id was set to null.
    	return taskId.hashCode();
    }
    
    /**
     * a tasks is equal to another task as long as they have the same id
     */
    public boolean equals(Object o) {
        // Any two Task objects with equal ids are equal, regardless of their other fields or
        // version.
        return (o==this) ||
                (o instanceof Task) &&
                taskId.equals(((Task)o).getId());
    }

    /**
     * Returns the current (dynamic) actual users context of the task. That means, computes for all units from which network context
     * the task is coming from ALL users that are connected to that unit.
     * @return the actual user context
     * @throws VelnonexException
     */
    public Collection<String> getTaskUsersContext() throws VelnonexException {
        // With caching on, the first call computes the users for the sorted units and client.
        // Later calls return that same collection, even if units or client have changed since;
        // switching caching off and on forces a fresh computation.
        if (useTaskUsersCache) {
            if (taskUsersCache == null) {
                taskUsersCache = ServerComponentRegistry.getInstance().getTaskGenerator().getAllUsersInUnits(getUnits(), getClient());
            }
            return taskUsersCache;
        } else {
            // Without caching, each call asks the task generator again.
            return ServerComponentRegistry.getInstance().getTaskGenerator().getAllUsersInUnits(getUnits(), getClient());
        }
    }

    public boolean isUseTaskUsersCache() {
        return useTaskUsersCache;
    }

    public void setUseTaskUsersCache(boolean useTaskUsersCache) {
        this.useTaskUsersCache = useTaskUsersCache;
        // if we do not want to cache anymore, the user context can not be valid anymore and must be recomputed the next time
        if (! useTaskUsersCache) {
            // Clearing means a later switch back to caching computes a fresh collection.
            taskUsersCache = null;
        }
    }
}
