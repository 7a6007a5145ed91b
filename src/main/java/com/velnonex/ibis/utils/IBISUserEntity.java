/*
 * Holds one user's or group's attributes in a single map keyed by attribute name. Values are
 * strings, except ColumnList and FilterList, which are Vector<String>. The class converts that map
 * to and from a dom4j XML document, an XML-RPC style Hashtable and a caller's attribute map. Every
 * string write passes through setAttr, which rewrites some role names and stores null as "". Extra
 * attribute names beyond the default list come from the server configuration, are cached in static
 * fields after the first load, and are chosen by whether UserType is "group". Older XML that has
 * UserId as a direct child element is rewritten into the Attrib form before it is read.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IBISUserEntity extends IBISEntity {

	private static final long serialVersionUID = 1L;

   ///////////////////////////////////////////////////////////////////
   // MEMBER

   private static final IBISTracer Tracer = IBISTracer.getTracer(IBISUserEntity.class);
   //XML Version. Do not Change !
   private static final String xmlVersion = "3.2";
   //attribute values
   public static final String USER_TYPE_SYSTEM = "system";
   public static final String USER_TYPE_ADMIN  = "admin";
   public static final String USER_TYPE_GROUP  = "group";
   //XML attribute keys.
   private static final String ATTRIB_USER_ID = "UserId";
   /**
    * These keys serve both as the Name text of an Attrib element and as keys in the XML-RPC
    * Hashtable. The ColumnList, FilterList, Column and Filter keys are used only as element names
    * for the two list-valued entries.
    */
   private static final String ATTRIB_EMAIL = "Email";
   private static final String ATTRIB_USER_NAME = "UserName";
   private static final String ATTRIB_PASSWORD = "Password";
   /**
    * Salt is not in defaultAttributes, so isDefaultAttr("Salt") is false and the Hashtable loaders
    * only carry it if the configuration lists it.
    */
   private static final String ATTRIB_SALT = "Salt";
   private static final String ATTRIB_ROLE = "Role";
   private static final String ATTRIB_ADDITIONAL_USER_GROUPS = "AdditionalUserGroups";
   private static final String ATTRIB_PROCESS_ROLE = "ProcessRole";
   private static final String ATTRIB_USER_GROUP = "UserGroup";
   private static final String ATTRIB_USER_TYPE = "UserType";
   private static final String ATTRIB_DN = "DN";
   private static final String ATTRIB_WHOLE_DN = "WholeDN";
   private static final String ATTRIB_ACTIVE = "Active";
   private static final String ATTRIB_OLD_USER_NAME = "OldUserName";
   private static final String ATTRIB_COLUMN_LIST = "ColumnList";
   private static final String ATTRIB_FILTER_LIST = "FilterList";
   private static final String ATTRIB_COLUMN = "Column";
   private static final String ATTRIB_FILTER = "Filter";
   private static final String ATTRIB_IS_FEDERATION_USER = "IsFederationUser";

   //List of the standard attributes; all others are additional attributes
   private static final List<String> defaultAttributes = new ArrayList<String>();
   static{
      // Membership here decides isDefaultAttr, which keeps these names out of the configured extra
      // lists and the map constructor's extra loop. The add order is the order fromXmlRpc and
      // toXmlRpc visit them. "userDirectory" is looked up in attributesMap like the others, not in
      // the userDirectory field.
      defaultAttributes.add(ATTRIB_USER_ID);
      defaultAttributes.add(ATTRIB_EMAIL);
      defaultAttributes.add(ATTRIB_USER_NAME);
      defaultAttributes.add(ATTRIB_PASSWORD);
      defaultAttributes.add(ATTRIB_ROLE);
      defaultAttributes.add(ATTRIB_ADDITIONAL_USER_GROUPS);
      defaultAttributes.add(ATTRIB_PROCESS_ROLE);
      defaultAttributes.add(ATTRIB_USER_GROUP);
      defaultAttributes.add(ATTRIB_USER_TYPE);
      defaultAttributes.add("userDirectory");
      defaultAttributes.add(ATTRIB_DN);
      defaultAttributes.add(ATTRIB_WHOLE_DN);
      defaultAttributes.add(ATTRIB_ACTIVE);
      defaultAttributes.add(ATTRIB_OLD_USER_NAME);
      defaultAttributes.add(ATTRIB_IS_FEDERATION_USER);
   }

   /**
    * A list of all attributes which will not be synchronized via LDAP
    */
   public static final List<String> noLDAPSyncAttributes = new ArrayList<String>();
   static{
      noLDAPSyncAttributes.add(ATTRIB_USER_ID);
      noLDAPSyncAttributes.add("userDirectory");
      noLDAPSyncAttributes.add(ATTRIB_DN);
      noLDAPSyncAttributes.add(ATTRIB_WHOLE_DN);
      noLDAPSyncAttributes.add(ATTRIB_PASSWORD);
   }

   /**
    * contains all additional attributes defined in the server configuration
    * for the USER
   */
   private static Vector<String> userAttributes = null;

  /**
   * contains all additional attributes defined in the server configuration
   * for the GROUP
  */
  private static Vector<String> groupAttributes = null;

   /**
   * the user directory name
   */
   protected transient String userDirectory = "";

   /**
    * stores all the user or group attributes
    */
   private Map<String,Object> attributesMap = new Hashtable<String,Object>();

   ///////////////////////////////////////////////////////////////////
   // CONSTRUCTOR

   public IBISUserEntity() {
      super();
      Tracer.debug( "IBISUserEntity()" );
   }

   public IBISUserEntity( String userName ) {
      super();
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "IBISUserEntity( " + userName + " )" );
      // Only UserName is stored, so every other getStdAttr getter returns "" until set.
      setAttr(ATTRIB_USER_NAME, userName);
   }

   public IBISUserEntity(final String anUserName, final String anEmail,
         final String aPassword, final String aRole, final String aProcessRole,
         final String aUserGroup, final String aUserType) {
      super();
      if( Tracer.isDebugEnabled() ) {
         Tracer.debug( "IBISUserEntity( " + anUserName + ", ... )" );
      }
      // Null arguments are stored as "" by setAttr, and aRole goes through its role-name mapping.
      setAttr(ATTRIB_EMAIL, anEmail );
      setAttr(ATTRIB_USER_NAME, anUserName );
      setAttr(ATTRIB_PASSWORD, aPassword );
      setAttr(ATTRIB_ROLE, aRole );
      setAttr(ATTRIB_PROCESS_ROLE, aProcessRole );
      setAttr(ATTRIB_USER_GROUP, aUserGroup );
      setAttr(ATTRIB_USER_TYPE, aUserType );
   }

   /**
    * copy constructor
    *
    * @param theEntity the entity to be copied
    */
   public IBISUserEntity(final IBISUserEntity theEntity) {
      // Entries are copied into this entity's own Hashtable, so later setAttr calls on either
      // entity stay separate. The ColumnList and FilterList Vectors are shared by reference.
      this.attributesMap.putAll(theEntity.getAttributesMap());
      this.userDirectory = theEntity.userDirectory;
   }

   public IBISUserEntity(Map<String,Object> userAttributes) {
      super();
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "IBISUserEntity( " + userAttributes.keySet() + " )" );
      // Each known key is set even when absent from the map, becoming "". Values pass through
      // setAttr(Object), so they are stored in their toString form.
      setAttr(ATTRIB_EMAIL, userAttributes.get(ATTRIB_EMAIL) );
      setAttr(ATTRIB_USER_NAME, userAttributes.get(ATTRIB_USER_NAME) );
      setAttr(ATTRIB_PASSWORD, userAttributes.get(ATTRIB_PASSWORD) );
      setAttr(ATTRIB_SALT, userAttributes.get(ATTRIB_SALT) );
      setAttr(ATTRIB_ROLE, userAttributes.get(ATTRIB_ROLE) );
      setAttr(ATTRIB_ADDITIONAL_USER_GROUPS, userAttributes.get(ATTRIB_ADDITIONAL_USER_GROUPS));
      setAttr(ATTRIB_USER_GROUP, userAttributes.get(ATTRIB_USER_GROUP) );
      setAttr(ATTRIB_PROCESS_ROLE, userAttributes.get(ATTRIB_PROCESS_ROLE) );
      setAttr(ATTRIB_USER_TYPE, userAttributes.get(ATTRIB_USER_TYPE) );
      setAttr(ATTRIB_DN, userAttributes.get(ATTRIB_DN) );
      setAttr(ATTRIB_WHOLE_DN, userAttributes.get(ATTRIB_WHOLE_DN) );
      setAttr(ATTRIB_ACTIVE, userAttributes.get(ATTRIB_ACTIVE) );
      setAttr(ATTRIB_OLD_USER_NAME, userAttributes.get(ATTRIB_OLD_USER_NAME) );
      setAttr(ATTRIB_IS_FEDERATION_USER, userAttributes.get(ATTRIB_IS_FEDERATION_USER) );
      //additional attributes
      for(Map.Entry<String, Object> entry: userAttributes.entrySet()){
         final String attrName = entry.getKey();
         if(!isDefaultAttr(attrName) && !"Password2".equals(attrName)){
            setAttr( entry.getKey(), entry.getValue() );
         }
      }
   }

   public static IBISUserEntity createFromXMLString(String aXmlString )
   {
     // Parse failures are only logged inside fromXMLString, so the returned entity may have no
     // attributes.
     IBISUserEntity userEntity = new IBISUserEntity();
     userEntity.fromXMLString(aXmlString);
     return userEntity;
   }

   /**
   * fill this IBISUserEntity from an XML String
   */
   public void fromXMLString(String aXmlString )
   {
      try
      {
         // Any exception is logged as a warning and swallowed. If it happens before
         // setAttributesFrom runs, the previous attributes stay untouched. If it happens inside,
         // the map is left partly refilled.
         setAttributesFrom( convertOldUserXML(XmlUtil.getDocument(new StringReader(aXmlString)).getRootElement()) );
      }
      catch(Exception x)
      {
         Tracer.warn( "fromXMLString()",x);
      }
      return;
   }

   /**
    * fill this IBISUserEntity from an XML InputStream
    * @param inputStream the input stream with XML data
    */
   public void fromXMLStream(InputStream inputStream)
   {
      try
      {
         // Behaves like fromXMLString but logs at error level. The stream is not closed here.
         setAttributesFrom( convertOldUserXML(XmlUtil.getDocument(inputStream).getRootElement()) );
      }
      catch(Exception x)
      {
         Tracer.error( "fromXMLStream()", x );
      }
   }

   /**
    * Initializes the given user with the element's user data
    * @param anElement the user root element
    */
   private void setAttributesFrom(Element anElement) {
      // Clearing first makes a parse replace the attributes rather than merge with them. Duplicate
      // names in the XML leave the last value.
      this.attributesMap.clear();
      for(Iterator it=anElement.elementIterator("Attrib");it.hasNext();) {
         Element attribElement = (Element)it.next();
         // A ColumnList child wins over a FilterList child in the same Attrib. Only child elements
         // named Column or Filter are collected.
         if(attribElement.element(ATTRIB_COLUMN_LIST)!= null){
            Element columnListElement = attribElement.element(ATTRIB_COLUMN_LIST);
            Vector<String> columnList = new Vector<String>();
            for(Iterator itr = columnListElement.elementIterator(ATTRIB_COLUMN); itr.hasNext();){
               Element columnNameElement =(Element) itr.next();
               if(columnNameElement != null){
                  columnList.add(columnNameElement.getText());
               }
            }
            // An empty list is not stored, so getColumnList or getFilterList returns null rather
            // than an empty Vector.
            if(!columnList.isEmpty()){
               this.attributesMap.put(ATTRIB_COLUMN_LIST, columnList);
            }
         }else if(attribElement.element(ATTRIB_FILTER_LIST)!= null){
            Element filterListElement = attribElement.element(ATTRIB_FILTER_LIST);
            Vector<String> filterList = new Vector<String>();
            for(Iterator itr = filterListElement.elementIterator(ATTRIB_FILTER); itr.hasNext();){
               Element filterElement = (Element) itr.next();
               if(filterElement != null){
                  filterList.add(filterElement.getText());
               }
            }
            if(!filterList.isEmpty()){
               this.attributesMap.put(ATTRIB_FILTER_LIST, filterList);
            }
         }
         else {
            // An Attrib without a Name is ignored. A missing Value is stored as "" by setAttr, and
            // role names are mapped while parsing too.
            Element nameElement = attribElement.element("Name");
            if(nameElement != null){
               Element valueElement = attribElement.element("Value");
               setAttr(nameElement.getText(), valueElement == null ? null : valueElement.getText());
            }
         }
      }
   }

   /**
    * builds the XML document holding all attributes
    * @return the user document
    */
   private Document toDocument() {
      // Attrib order follows Hashtable iteration order, which is unspecified.
      Document document=DocumentHelper.createDocument();
      Element root=document.addElement("IBISUser");
      root.addAttribute("version",xmlVersion);
      for(Map.Entry<String, Object> entry : this.attributesMap.entrySet() ){
         Element attribElement = root.addElement("Attrib");
         if(entry.getKey().equals(ATTRIB_COLUMN_LIST)){
            Vector<String>  columnList = (Vector<String> )entry.getValue();
            Element columnListElement = attribElement.addElement(ATTRIB_COLUMN_LIST);
            for(String name : columnList){
               columnListElement.addElement(ATTRIB_COLUMN).addText(name);
            }
         }else if(entry.getKey().equals(ATTRIB_FILTER_LIST)){
            Vector<String> filterList = (Vector<String>)entry.getValue();
            Element columnListElement = attribElement.addElement(ATTRIB_FILTER_LIST);
            for(String name : filterList){
               columnListElement.addElement(ATTRIB_FILTER).addText(name);
            }
         }
         else {
            attribElement.addElement("Name").addText(entry.getKey());
            // Any other value is cast to String, so a non-string entry placed through
            // setAttributesMap would throw ClassCastException here.
            String val = (String)entry.getValue();
            // Only values accepted by StringUtil.isSet get a Value element. On reading back, a
            // missing Value is stored as "" again.
            if (StringUtil.isSet(val)){
               attribElement.addElement("Value").addText(val);
            }
         }
      }
      return document;
   }

   /**
    * create an XML document string from IBISUser.
    * @return XML document string
    */
   public String toXMLString() {
      Tracer.debug("toXMLString");

      // Serializes the same document that writeTo writes, but with the server encoding and into a
      // string.
      return(XmlUtil.serializeServerEncoding(toDocument()));
   }

   public void writeTo(OutputStream os) throws IOException {
      try{
         Document d = toDocument();
         // Pretty-printed output. Any non-IO exception is wrapped, so callers handle only
         // IOException.
         XmlUtil.documentToOutputStream(d, os, XmlUtil.createPrettyPrintFormat(d));
      }catch(Exception e){
         if(e instanceof IOException)
            throw (IOException)e;
         else
            throw new IOException(e);
      }
   }

   /**
    * Same as fromXmlRpc
    * @param aHashTable
    * @throws VelnonexException
    */
   public void setRoot(Hashtable<String,Object> aHashTable) throws VelnonexException
   {
      // Delegates to fromXmlRpc.
      fromXmlRpc( aHashTable );
   }

   /** {@inheritDoc}
   */
   public void fromXmlRpc(Hashtable<String,Object> hashTable) throws VelnonexException{
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "fromXmlRpc(hashTable="+hashTable.keySet()+")" );


      // Clearing first, then setting every default attribute, guarantees each default key exists
      // afterwards, as "" when absent from the table.
      this.attributesMap.clear();

      for(Iterator<String> attrIt=defaultAttributes.iterator(); attrIt.hasNext(); ){
         String attrName = attrIt.next();
         setAttr( attrName, hashTable.get(attrName) );
      }
      // The casts are unchecked, so a non-Vector value under these keys throws ClassCastException.
      // Present Vectors are stored by reference.
      Vector<String> columnList = (Vector<String>)hashTable.get(ATTRIB_COLUMN_LIST);
      Vector<String> filterDataList = (Vector<String>)hashTable.get(ATTRIB_FILTER_LIST);

      if(columnList != null){
         this.attributesMap.put(ATTRIB_COLUMN_LIST, columnList);
      }
      if(filterDataList != null){
         this.attributesMap.put(ATTRIB_FILTER_LIST, filterDataList);
      }
      // UserType was just set by the loop above, so it decides between the configured group and
      // user names. This comparison is case-sensitive, unlike isGroup.
      List<String> attrList = USER_TYPE_GROUP.equals(getStdAttr(ATTRIB_USER_TYPE)) ? getGroupAttributes() : getUserAttributes();
      for(Iterator<String> attrIt=attrList.iterator(); attrIt.hasNext(); ){
         String attrName = attrIt.next();
         setAttr( attrName, hashTable.get(attrName) );
      }
   }

   /**
    * Same as fromXmlRpc without the column and filter lists, so after it those lists are absent.
    */
   private void fromXml(Hashtable<String,Object> hashTable) throws VelnonexException{
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "fromXmlRpc(hashTable="+hashTable.keySet()+")" );

      this.attributesMap.clear();
      for(Iterator<String> attrIt=defaultAttributes.iterator(); attrIt.hasNext(); ){
         String attrName = attrIt.next();
         setAttr( attrName, hashTable.get(attrName) );
      }
      List<String> attrList = USER_TYPE_GROUP.equals(getStdAttr(ATTRIB_USER_TYPE)) ? getGroupAttributes() : getUserAttributes();
      for(Iterator<String> attrIt=attrList.iterator(); attrIt.hasNext(); ){
         String attrName = attrIt.next();
         setAttr( attrName, hashTable.get(attrName) );
      }
   }


   /**
    * Returns the result of toXmlRpc().
    */
   public Hashtable<String,Object> getRoot() throws VelnonexException
   {
      // Delegates to toXmlRpc.
      return( toXmlRpc() );
   }

   /** {@inheritDoc}
    */
   public Hashtable<String,Object> toXmlRpc() throws VelnonexException{
      if( Tracer.isDebugEnabled() )
         Tracer.debug( "toXmlRpc()" );

      Hashtable<String,Object> hashTable = new Hashtable<String,Object>();

      for(Iterator<String> attrIt=defaultAttributes.iterator(); attrIt.hasNext(); ){
         String attrName = attrIt.next();
         // Unset default attributes are sent as "" rather than left out.
         hashTable.put( attrName, getStdAttr(attrName) );
      }
      Vector<String> columnList = (Vector<String>)this.attributesMap.get(ATTRIB_COLUMN_LIST);
      Vector<String> filterDataList = (Vector<String>)this.attributesMap.get(ATTRIB_FILTER_LIST);

      // The lists travel only as a pair with equal, non-zero size. For example, 3 columns and 2
      // filters sends neither list.
      if( columnList != null && filterDataList != null && !filterDataList.isEmpty() && (filterDataList.size() == columnList.size())){
         hashTable.put(ATTRIB_COLUMN_LIST, columnList);
         hashTable.put( ATTRIB_FILTER_LIST, filterDataList);
      }
      List<String> attrList = USER_TYPE_GROUP.equals(getStdAttr(ATTRIB_USER_TYPE)) ? getGroupAttributes() : getUserAttributes();
      for(Iterator<String> attrIt=attrList.iterator(); attrIt.hasNext(); ){
         String attrName = attrIt.next();
         hashTable.put( attrName, getStdAttr(attrName) );
      }

      return hashTable;
   }

   private static Vector<String> getUserAttributes() {
     // On first call, builds the configured user attribute names minus default ones in a local
     // Vector, then publishes it. There is no locking, so concurrent first calls may each load the
     // configuration, and the last assignment wins. Any Throwable leaves a partial or empty list
     // cached, and loading is not retried.
     if( userAttributes == null ) {
       Vector<String> tmpUserAttrsList = new Vector<String>();

       try {
         MapProperty userAttribs = ServerConfiguration.getUserAttributes();
         for( String attrName: userAttribs.getPropertyNames() ) {
           if( !isDefaultAttr(attrName) ) {
             tmpUserAttrsList.add(attrName);
           }
         }
       }catch( Throwable ex ) {
         Tracer.warn( "Could not set the user attributes.", ex );
       }

       //list is initialized -> safe to set
       userAttributes = tmpUserAttrsList;
     }

     return userAttributes;
   }

   private static Vector<String> getGroupAttributes() {
     // Same lazy load and caching as getUserAttributes, but for the group configuration.
     if( groupAttributes == null ) {
       Vector<String> tmpGroupAttrsList = new Vector<String>();

       try {
         MapProperty groupAttribs = ServerConfiguration.getGroupAttributes();
         for( String attrName: groupAttribs.getPropertyNames() ) {
           if( !isDefaultAttr(attrName) ) {
             tmpGroupAttrsList.add(attrName);
           }
         }
       }catch( Throwable ex ) {
         Tracer.warn( "Could not set the group attributes.", ex );
       }

       //list is initialized -> safe to set
       groupAttributes = tmpGroupAttrsList;
     }

     return groupAttributes;
   }

   /**
    * get numeric userid. returns 0 if the conversion is not possible.
    * @return numeric userid
    */
   public int getUserId() {
      // Returns 0 for an unset UserId and for text Integer.parseInt rejects. For example, "12a"
      // logs an error and yields 0, while "42" yields 42.
      int userId = 0;

      String userIdStr = getStdAttr(ATTRIB_USER_ID);
      if( userIdStr.length() == 0 )
         return userId;

      try {
         userId = Integer.parseInt(userIdStr);
      }
      catch( NumberFormatException ex ) {
         Tracer.error( "getUserId", ex );
      }

      return userId;
   }

   public String toString() {
      // Returns "" when no user name is set, never null.
      return getUserName();
   }


   public String getEmail() {
      return getStdAttr(ATTRIB_EMAIL);
   }


   public String getUserName() {
      return getStdAttr(ATTRIB_USER_NAME);
   }


   /**
    * Returns encrypted password
    */
   public String getPassword() {
      // Returns the stored value exactly as it was passed to setPassword.
      return getStdAttr(ATTRIB_PASSWORD);
   }

   /**
    * Returns the salt which was used to encrypt this users password.
    */
   public String getPasswordSalt() {
      return getStdAttr(ATTRIB_SALT);
   }

   public String getRole() {
      return getStdAttr(ATTRIB_ROLE);
   }

   /**
    *  Gets the old user name associated with this user.
    *
    * @return    The old UserName value
    */
   public String getOldUserName()
   {
      return getStdAttr(ATTRIB_OLD_USER_NAME);
   }

   public Vector<String> getAdditionalUserGroups() {
     // StringTokenizer treats each '@' character as a delimiter, not "@@@" as a unit, and skips
     // empty tokens. So "admins@@@dev@@@" gives [admins, dev], and a name containing '@' is split
     // apart.
     String additionalUserGroupsValue = getAdditionalUserGroupsValue();
     Vector<String> additionalUserGroups = new Vector<String>();
     StringTokenizer stok = new StringTokenizer(additionalUserGroupsValue,"@@@");
     while (stok.hasMoreTokens()) {
         additionalUserGroups.add(stok.nextToken());
     }
     return additionalUserGroups;
   }

   public String getAdditionalUserGroupsValue() {
      return getStdAttr(ATTRIB_ADDITIONAL_USER_GROUPS);
   }

   public boolean hasAdditionalUserGroups() {
      return StringUtil.isSet(getAdditionalUserGroupsValue());
   }

   public Vector<String> getProcessRoles() {
     // Same splitting as getAdditionalUserGroups, applied to ProcessRole.
     String processRolesValue = getProcessRole();
     Vector<String> processRoles = new Vector<String>();
     StringTokenizer stok = new StringTokenizer(processRolesValue,"@@@");
     while (stok.hasMoreTokens()) {
         processRoles.add(stok.nextToken());
     }
     return processRoles;
   }

   public String getProcessRole() {
      return getStdAttr(ATTRIB_PROCESS_ROLE);
   }


   public String getUserGroup() {
      return getStdAttr(ATTRIB_USER_GROUP);
   }

   public String getUserType() {
      return getStdAttr(ATTRIB_USER_TYPE);
   }

   public String getUserDirectory(){
      return this.userDirectory;
   }

   public String getUserDN(){
      return getStdAttr(ATTRIB_DN);
   }

   public String getWholeUserDN(){
      return getStdAttr(ATTRIB_WHOLE_DN);
   }

   public Vector<String> getColumnList(){
      // Returns the stored Vector itself, or null when none is set. Changing the returned Vector
      // changes the entity.
      return (Vector<String>)this.attributesMap.get(ATTRIB_COLUMN_LIST);
   }

   public Vector<String> getFilterList(){
      return (Vector<String>)this.attributesMap.get(ATTRIB_FILTER_LIST);
   }

   public void setUserId( int aUserId )
   {
      // Stored as decimal text, which getUserId parses back.
      setAttr(ATTRIB_USER_ID, String.valueOf(aUserId));
   }

   public void setEmail( String aEmail )
   {
      setAttr(ATTRIB_EMAIL, aEmail);
   }

   public void setUserName( String aUserName )
   {
      setAttr(ATTRIB_USER_NAME, aUserName);
   }

   /**
    *  Sets the old user name associated with this user.
    *
     * @param oldUserName The updated old UserName value
    */
   public void setOldUserName(String oldUserName)
   {
      setAttr(ATTRIB_OLD_USER_NAME, oldUserName);
   }

   /**
    * Sets the password of this user which must already be encrypted.
    */
   public void setPassword( String encryptedPassword )
   {
      setAttr(ATTRIB_PASSWORD, encryptedPassword);
   }

   /**
    * Sets the salt which was used to encrypt this users password before.
    */
   public void setPasswordSalt( String passwordSalt )
   {
      setAttr(ATTRIB_SALT, passwordSalt);
   }

   public void setRole( String aRole )
   {
      setAttr(ATTRIB_ROLE, aRole);
   }

   public void setAdditionalUserGroups( List<String> aAdditionalUserGroups )
   {
     //ensure unique additionalUserGroups
     Set<String> uniqueItems = new HashSet<String>(aAdditionalUserGroups);
     StringBuffer newAdditionalUserGroups = new StringBuffer();
     for (String additionalUserGroup : uniqueItems) {
         newAdditionalUserGroups.append(additionalUserGroup);
         newAdditionalUserGroups.append("@@@");
      }
      setAdditionalUserGroupsValue(newAdditionalUserGroups.toString());
   }

   public void setAdditionalUserGroupsValue( String aAdditionalUserGroups )
   {
      setAttr(ATTRIB_ADDITIONAL_USER_GROUPS, aAdditionalUserGroups);
   }

   public void setProcessRoles( List<String> aProcessRoles )
   {
     // Unlike setAdditionalUserGroups, this keeps order and duplicates, again ending with "@@@".
     StringBuffer newProcessRoles = new StringBuffer();
     for (String processRole : aProcessRoles) {
         newProcessRoles.append(processRole);
         newProcessRoles.append("@@@");
      }
      setProcessRole(newProcessRoles.toString());
   }

   public void setProcessRole( String aProcessRole )
   {
      setAttr(ATTRIB_PROCESS_ROLE, aProcessRole);
   }

   public void setUserGroup( String aUserGroup )
   {
      setAttr(ATTRIB_USER_GROUP, aUserGroup);
   }

   public void setUserType( String aUserType )
   {
      setAttr(ATTRIB_USER_TYPE, aUserType);
   }

   /**
    * sets the user directory name
    * @param aUserDirectory the user directory name
    */
   public void setUserDirectory(String aUserDirectory) {
      this.userDirectory = aUserDirectory;
   }

   public void setUserDN(String aUserDN){
      setAttr(ATTRIB_DN, aUserDN);
   }

   public void setWholeUserDN(String aWholeUserDN){
      setAttr(ATTRIB_WHOLE_DN, aWholeUserDN);
   }


   public void setColumnList(Vector<String> aColumnList){
      // A null argument is ignored, so this setter cannot remove an existing list.
      if(aColumnList != null){
         this.attributesMap.put(ATTRIB_COLUMN_LIST,aColumnList);
      }
   }

   public void setFilterList(Vector<String> aFilterList){
      if(aFilterList != null){
         this.attributesMap.put(ATTRIB_FILTER_LIST, aFilterList );
      }
   }

   /**
    * Marks whether this user is a federation user.
    *
    * @param federationUser <code>true</code> if it is a federation user.
    */
   public void setIsFederationUser(boolean federationUser) {
      // Stored as "true" or "false" through toString, which isFederationUser parses back.
      setAttr(ATTRIB_IS_FEDERATION_USER, Boolean.valueOf(federationUser));
   }

   /**
    * activate the user.
    */
   public void activate() {
      setAttr( ATTRIB_ACTIVE, "true" );
   }

   /**
    * deactivate the user; the root user always stays active.
    */
   public void deactivate() {
      // The account named "root" cannot be marked inactive.
      if( "root".equals( getUserName() ) ) {
         setAttr( ATTRIB_ACTIVE, "true" );
      } else {
         setAttr( ATTRIB_ACTIVE, "false" );
      }
   }

   /**
    * check whether the user is active or not.
    * @return true if the user is active
    */
   public boolean isActive() {
      // "root" is always active. An unset or empty Active also counts as active, and
      // Boolean.valueOf accepts only "true" ignoring case: "TRUE" gives true, "yes" gives false.
      if( "root".equals( getUserName() ) ) {
         return true;
      }
      String res = getAttr(ATTRIB_ACTIVE);
      if(res == null || "".equals(res)) return true;
      return (Boolean.valueOf(res)).booleanValue();
   }

   /**
    * Checks if this user is a federation user.
    *
    * @see {@link #setIsFederationUser(boolean)}
    * @return <code>true</code> if it is a federation user.
    */
   public boolean isFederationUser() {
      // Returns false for an unset value and true only when Boolean.parseBoolean accepts the text.
      String res = getStdAttr(ATTRIB_IS_FEDERATION_USER);
      if( StringUtil.isSet( res ) ) {
         return Boolean.parseBoolean( res );
      } else {
         return false;
      }
   }

   public boolean isGroup(){
      // The comparison ignores case, so "Group" also counts.
      return USER_TYPE_GROUP.equalsIgnoreCase(getUserType());
   }

    /**
   * check whether the user type is admin
   */
   public boolean isNonSystemUser() {
      // True only when UserType is "admin", ignoring case.
      return USER_TYPE_ADMIN.equalsIgnoreCase(getUserType());
   }

   /**
   * check whether the user is a system user.
   */
   public boolean isSystemUser() {
      return USER_TYPE_SYSTEM.equalsIgnoreCase(getUserType());
   }



   public static boolean isDefaultAttr( String attrName ) {
     // A linear search over the default name list.
     return defaultAttributes.contains( attrName );
   }

   /**
    * Returns an attribute, or an empty string if it is not set
    */
   public String getStdAttr( String attrName ){
      String attr = getAttr(attrName);
      // Turns a missing key into "" so callers need no null checks. Keys stored through setAttr
      // already hold "" rather than null.
      return  attr == null ? "" : attr;
   }

   public String getAttr(final String attribName) {
      // Returns null only when the key is absent. The cast throws ClassCastException for the list
      // entries, for example getAttr("ColumnList").
      return this.attributesMap.containsKey(attribName) ? (String)this.attributesMap.get(attribName)  : null;
   }

   /**
    * sets an attribute, the role mapping is performed
    */
   public void setAttr(String attrName, String attrVal){
      String attrValToUse = attrVal;
      // Role names are rewritten on every path through setAttr, including XML parsing and
      // Hashtable loading. For example, "Basic User" is stored as "EAI Developer", and "Group
      // Administrator" as "Project Lead".
      if(ATTRIB_ROLE.equals(attrName) && attrValToUse != null){
         if("Group Administrator".equals(attrValToUse)){
            attrValToUse = "Project Lead";
         }else if("Advanced User".equals(attrValToUse)){
            attrValToUse = "EAI Developer";
         }else if("Basic User".equals(attrValToUse)){
            attrValToUse = "EAI Developer";
         }
      }
      // Null becomes "" because a Hashtable rejects null values.
      this.attributesMap.put(attrName, attrValToUse == null ? "" : attrValToUse);
   }

   /**
    * sets an attribute from the string form of the value
    */
   public void setAttr(String attrName, Object attrVal){
      // Chosen when the argument's static type is not String. A Boolean becomes "true" or "false",
      // and a Vector becomes its toString text.
      setAttr(attrName,attrVal==null ? null : attrVal.toString());
   }

   private Element convertOldUserXML(Element root){
      // Older documents are recognized by a direct UserId child. Others are returned unchanged.
      if(root.element(ATTRIB_USER_ID) != null){
         Tracer.debug("convertOldUserXML: converting old user xml");
         Element oldRoot = root;
         Element newRoot = DocumentHelper.createDocument().addElement("IBISUser");
         newRoot.addAttribute("version",xmlVersion);
         Element oldEle, newEle, valEle;
         Iterator<Element> i = oldRoot.elementIterator();
         while(i.hasNext()){
            oldEle = i.next();
            // Each old child becomes an Attrib with the element name as Name and its text as
            // Value. For example, a child UserId holding 7 becomes Attrib Name UserId, Value 7
            // under an IBISUser root with version 3.2. If the XPath lookup returns an Attrib
            // lacking Value, only the Value is added.
            newEle = (Element) newRoot.selectSingleNode("Attrib[Name=" + oldEle.getName()+"]");
            if(newEle == null){
               newEle = newRoot.addElement("Attrib");
               newEle.addElement("Name").addText(oldEle.getName());
               newEle.addElement("Value").addText(oldEle.getText());
            }else{
               valEle = (Element) newEle.selectSingleNode("Value");
               if(valEle == null){
                  newEle.addElement("Value").addText(oldEle.getText());
               }
            }
         }
         return newRoot;
      }else{
         return root;
      }
   }

   /**
    * @return Returns the attributesMap.
    */
   public Map<String,Object> getAttributesMap() {
      // An unmodifiable view that still reflects later changes. The Vectors inside remain mutable.
      return Collections.unmodifiableMap(this.attributesMap);
   }

   /**
    * @param attributesMap The attributesMap to set.
    */
   public void setAttributesMap(Map<String,Object> attributesMap) {
      // Adopts the caller's map directly, so later changes by the caller show up in this entity.
      this.attributesMap = attributesMap;
   }

   public boolean equals(Object o) {
      if (this == o){
         return true;
      }
      if (o == null || getClass() != o.getClass()){
         return false;
      }
      IBISUserEntity that = (IBISUserEntity) o;
      // Entities of the exact same class are equal when their user names match, whatever their
      // other attributes. Two entities without a user name compare as "" and are equal.
      if (!getUserName().equals(that.getUserName())){
         return false;
      }
      return true;
   }

   public int hashCode() {
      // Uses the same user-name basis as equals, keeping the two consistent.
      return getUserName().hashCode();
   }
}
