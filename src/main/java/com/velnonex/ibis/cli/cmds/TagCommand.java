/*
 * Parses the tag command's options and turns them into tag operations on the Process Engine
 * through the session's IBIS client. `execute` picks one operation by a fixed option priority:
 * move, then remove, then delete, then set-active, then remove-active. It checks the options that
 * operation needs and calls one private helper. Workflow-group tagging does the most work: it
 * validates owner, type and group names, and resolves which slot of the server's workflow list to
 * read. It then parses that XML and sends one `modifyObject` call per matching group and type.
 * Every failure is caught and returned as an error `CommandResult` instead of being thrown.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class TagCommand implements Command {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer( ExportCommand.class );

    public final static String OPT_TAG_REMOVE = "tagRemove";
    public final static String OPT_TAG_MOVE = "tagMove";
    public final static String OPT_TAG_REPOSITORY_PATH = "tagRepositoryPath";
    public final static String OPT_TAG_WORKFLOW_GROUP = "tagWorkflowGroup";
    public final static String OPT_TAG_DIAGRAM = "tagDiagram";
    public final static String OPT_TAG_WORKFLOW_GROUP_EXCLUDE = "tagWorkflowGroupExclude";
    public final static String OPT_TAG_USER = "tagUser";
    public final static String OPT_TAG_WORKFLOW_TYPE  = "tagWorkflowType";
    public final static String OPT_TAG_DELETE  = "tagDelete";
    public final static String OPT_TAG_REMOVE_ACTIVE = "tagRemoveActive";
    public final static String OPT_TAG_SET_ACTIVE = "tagSetActive";

    /**
     * Splits the group, exclude and type option values; a group value containing "@@@" is split on
     * "@@@" instead (see `moveTagWorkflowGroup`).
     */
    public final static String GROUP_DELIMITER = ",";

    @Override
    public String getName() {
      return "tag";
    }


    @Override
    public String getUsage() {      
      return "[OPTIONS]";
    }

    @Override
    public String getDescription() {
      return "Handle tags assigned to resources in the Process Engine";            
    }
    
    @Override
    public Options getOptions() {
      Options opts = new Options();
      opts.addOption( null, OPT_TAG_REMOVE, true, "Removes the tag only from repository" );
      opts.addOption( null, OPT_TAG_MOVE, true, "Tag move/set operation" );
      opts.addOption( null, OPT_TAG_DELETE, true, "Removes the tag from diagram, modules and repository if it is available" );
      opts.addOption( null, OPT_TAG_SET_ACTIVE, true, "Sets active tag to user" );
      opts.addOption( null, OPT_TAG_REMOVE_ACTIVE, false, "Removes active tag from user" );
      opts.addOption( null, OPT_TAG_USER, true, "User for the corresponding operation" );
      opts.addOption( null, OPT_TAG_REPOSITORY_PATH, true, "Path inside repository" );
      opts.addOption( null, OPT_TAG_DIAGRAM, true, "Name of diagram" );
      opts.addOption( null, OPT_TAG_WORKFLOW_GROUP, true, "Name of workflow group(s), comma separated, use \"\" for all" );
      opts.addOption( null, OPT_TAG_WORKFLOW_GROUP_EXCLUDE, true, "Exclude these groups from tagging" );
      // The help text lists every entry of `I_Workflow.ALL_TYPES`, but `moveTagWorkflowGroup` also
      // accepts "all" in any letter case.
      opts.addOption( null, OPT_TAG_WORKFLOW_TYPE, true, "Workflow type [" + StringUtil.implode(" | ", I_Workflow.ALL_TYPES) + "]" );
      return opts;
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
      CommandResult res = null;
      try {
        
        CommandUtils.debugLineOptions( line.getOptions() );

        // The first operation option present wins, so when both move and remove are given only the
        // move runs.
        if(line.hasOption(OPT_TAG_MOVE)) {
          if(line.hasOption(OPT_TAG_REPOSITORY_PATH)){
            if(line.hasOption(OPT_TAG_USER)){
              throw new IllegalArgumentException("Cannot specify user when repository is tagged.");
            }
            moveTagRepository(session, line.getOptionValue(OPT_TAG_MOVE), line.getOptionValue(OPT_TAG_REPOSITORY_PATH));
          }else if(line.hasOption(OPT_TAG_USER) || line.hasOption(OPT_TAG_WORKFLOW_GROUP) || line.hasOption(OPT_TAG_WORKFLOW_TYPE)){
            moveTagWorkflowGroup(session, line.getOptionValue(OPT_TAG_MOVE), 
                line.getOptionValue(OPT_TAG_USER), line.getOptionValue(OPT_TAG_WORKFLOW_GROUP),
                line.getOptionValue(OPT_TAG_WORKFLOW_TYPE),
                line.getOptionValue(OPT_TAG_WORKFLOW_GROUP_EXCLUDE));  
          }else if(line.hasOption(OPT_TAG_DIAGRAM)){
            moveTagDiagram(session, line.getOptionValue(OPT_TAG_MOVE), 
                line.getOptionValue(OPT_TAG_DIAGRAM));            
            // Only the diagram branch sets a custom message; every other successful branch falls
            // through to the plain "OK" result below.
            res = new CommandResult( "OK", " Tagged Successfully" );
          }else{
            throw new VelnonexException("Insufficent options provided for action move/set tag: Either " + OPT_TAG_REPOSITORY_PATH 
                + " or " + OPT_TAG_WORKFLOW_GROUP + " or "+ OPT_TAG_DIAGRAM+ " is needed");
          }
        }else if(line.hasOption(OPT_TAG_REMOVE)) {
            if(!line.hasOption(OPT_TAG_REPOSITORY_PATH)){
              throw new VelnonexException("Insufficient options provided for action remove tag: " + OPT_TAG_REPOSITORY_PATH + " is needed" );
            }
            removeTagRepository(session, line.getOptionValue(OPT_TAG_REMOVE), line.getOptionValue(OPT_TAG_REPOSITORY_PATH));
        }else if(line.hasOption(OPT_TAG_DELETE)) {
          if(!line.hasOption(OPT_TAG_USER)) throw new VelnonexException("Missing user name.");
          deleteTag(session, line.getOptionValue(OPT_TAG_DELETE), line.getOptionValue(OPT_TAG_USER));
        }else if (line.hasOption(OPT_TAG_SET_ACTIVE)) {
          if(!line.hasOption(OPT_TAG_USER)) throw new VelnonexException("Missing user name.");
          setActiveTag(session, line.getOptionValue(OPT_TAG_SET_ACTIVE), line.getOptionValue(OPT_TAG_USER));
        }else if (line.hasOption(OPT_TAG_REMOVE_ACTIVE)) {
          if (!line.hasOption(OPT_TAG_USER)) throw new VelnonexException("Missing user name.");
          removeActiveTag(session, line.getOptionValue(OPT_TAG_USER));          
        }else {      
            throw new VelnonexException("Missing operation.");
        }          
        // `res` is still null for every successful branch except the diagram move.
        if (null == res) res = new CommandResult( "OK" );
        
      } catch( Exception ex ) {
        // Exceptions are turned into an error result, so callers never see a throw from `execute`.
        res = new CommandResult( ex );
      }

      return res;
    }

  /**
   * Builds a repository client from the session's user, client UID and additional user group, and
   * adds the tag at the given repository path.
   */
  private void moveTagRepository( Session session, String tagName, String path ) throws VelnonexException {
    RepositoryClient client = new RepositoryClient( session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup() );
    client.addTag( path, tagName );
  }
  
  /**
   * Sends the tag assignment for the diagram with version "HEAD", then asks the server whether the
   * workflow exists. The object type and the lookup name both end in "###" plus the client UID.
   */
  private void moveTagDiagram( Session session, String tagName, String diagramName ) throws VelnonexException {
    Tracer.debug( "moveTagDiagram() tagName " + tagName + " diagramName " + diagramName );
    String objectType = "tag_workflow###"+session.getClientUID();
    session.getIBISClient().modifyObject( session.getUser(), diagramName, objectType, tagName, "HEAD" );
    
    String res = session.getIBISClient().getObject(session.getUser(), diagramName + "###"+session.getClientUID(), "CheckIfWorkflowExists");
    // `Boolean.valueOf` yields true only for the text "true" in any case, so a null or any other
    // reply counts as a missing diagram.
    if(!Boolean.valueOf(res)) {
      throw new VelnonexException("Diagram " + diagramName + " does not exist.");
    }
  }
  
  private void removeTagRepository( Session session, String tagName, String path ) throws VelnonexException {
    RepositoryClient client = new RepositoryClient( session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup() );
    client.removeTag( path, tagName );
  }
  
  /**
   * The tag name is sent as the value of the "set_active_tag" object for the target user, with an
   * empty version.
   */
  private void setActiveTag( Session session, String tagName, String user ) throws VelnonexException {    
    session.getIBISClient().modifyObject( session.getUser(), user, "set_active_tag", tagName, "" );    
  }
  
  /**
   * Clears the active tag by sending an empty tag name to the same "set_active_tag" object that
   * `setActiveTag` uses.
   */
  private void removeActiveTag( Session session, String user ) throws VelnonexException {
    session.getIBISClient().modifyObject( session.getUser(), user, "set_active_tag", "", "" );
  }
  
  private void deleteTag( Session session, String tagName, String user) throws VelnonexException {
    session.getIBISClient().deleteObject( session.getUser(), tagName, "deleteTag@@@" + user + "###" + session.getClientUID() );
  }
  
  /**
   * Tags workflow groups owned by `wfUser`, filtered by type and by an include or exclude list. If
   * the include list is empty, every group not excluded is tagged; otherwise only the named groups
   * are tagged and the excludes are ignored.
   */
  private void moveTagWorkflowGroup( Session session, String tagName, String wfUser, String groupNames, String wfType, String excludes ) throws VelnonexException {
    
    if(StringUtil.isNotSet(wfUser)) throw new VelnonexException("Missing workflow owner.");
    if(StringUtil.isNotSet(wfType)) throw new VelnonexException("Missing workflow type.");

    List<String> includeGroups = new ArrayList<>(0);
    // An unset group value leaves `includeGroups` empty, which later selects the tag-all path.
    if(StringUtil.isSet(groupNames)) {
      if(groupNames.contains("@@@")){
        includeGroups = StringUtil.explode( "@@@", groupNames );
      }else{
        includeGroups = getCommaSeparatedValues( groupNames );
      }
    }
    // `tagWfTypes` is a set, so an exact repeat such as "a,a" is sent once; "all" and "ALL" stay
    // as separate entries.
    List<String> workflowTypes = getCommaSeparatedValues( wfType );
    Set<String> tagWfTypes = new HashSet<String>();
    if(!workflowTypes.isEmpty()) {
      for(String type : workflowTypes) {
        // Each type must be a known workflow type or "all" in any case; the first invalid one
        // aborts before any server call.
        if(!(StringUtil.isOneOf(type, I_Workflow.ALL_TYPES) || type.equalsIgnoreCase("all"))) {
          throw new VelnonexException("Illegal workflow type: " + type);
        }
        tagWfTypes.add(type);
      }
    }
    
    for(String group : includeGroups) {
      // A group name that matches this pattern (a leading dot, or a character other than letters,
      // digits, hyphen, underscore, dot or space) is rejected before the server is contacted.
      if(IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", group)) {
        throw new VelnonexException("LimitedIdentifierString");
      }
    }
    List<String> excludeGroups = new ArrayList<String>(0);
    if(StringUtil.isSet(excludes)) {
      excludeGroups = getCommaSeparatedValues( excludes );
    }
    
    // Selects which entry of the vector returned by "workflow_list" is parsed. It stays 0 when the
    // session user is the owner; otherwise it is set from `determineWorkflowsVectorIndex` below.
    int workflowsVectorIndex = 0;
    IBISUserEntity userEntity = null;
    IBISUserEntity superUserGroupEntity = null;
    
    // A different owner must be a user group that is reachable from the current user; a plain user
    // as owner is rejected at the else branch.
    if(!session.getUser().equals(wfUser)) {
      userEntity = getIbisUserEntity( session, wfUser );
      boolean isUserGroup = userEntity.isGroup();
      
      // From here `userEntity` holds the current session user's entity rather than the owner's,
      // which `determineWorkflowsVectorIndex` and the SwitchUserGroup check rely on.
      if(isUserGroup) {
        String userEntityResponse = session.getIBISClient().getObject( session.getUser(), session.getUser(), "getUserOrUserGroup" );
        userEntity = new IBISUserEntity();
        userEntity.fromXMLString( userEntityResponse );
        
        if(wfUser.equals(userEntity.getUserGroup()) 
              || userEntity.getAdditionalUserGroups().contains( wfUser )) {
          //workflow groups are present in local user group
          workflowsVectorIndex = 1;
          Tracer.debug( "Workflow groups should be present in local user group." );
        }else {
          superUserGroupEntity = getIbisUserEntity( session, wfUser );
          // An "admin" primary group never qualifies through this path, even when one of the other
          // conditions holds.
          if(!"admin".equals(userEntity.getUserGroup())
              && (wfUser.equals(userEntity.getUserName()) || wfUser.equals(superUserGroupEntity.getUserGroup()) 
              || userEntity.getAdditionalUserGroups().contains( wfUser ))){
            //workflow groups are present in super user group   
            workflowsVectorIndex = 2;
            Tracer.debug( "Workflow groups should be present in local user super group." );
          }else{
            throw new VelnonexException("Workflow group owner is not a user group of the current user.");
          }          
        }        
      }else {
        throw new VelnonexException("Workflow group owner is not a user group of the current user.");
      }//end if(isUserGroup)
      
      // Gives 1 when the owner is the current user's primary or additional group, and 2 otherwise.
      workflowsVectorIndex = determineWorkflowsVectorIndex( userEntity, wfUser );
      
    }else {
      Tracer.debug( "Workflow groups should be present in local user." );
    }
    
    String OBJ_VERSION = "head";
    // With client UID 42 this yields "head@@@head@@@head###42".
    String objectNameString = StringUtil.implode("@@@", Arrays.asList(OBJ_VERSION, OBJ_VERSION, OBJ_VERSION));
    objectNameString += "###"+session.getClientUID();
    
    // `userEntity` is null when the session user owns the groups, so no SwitchUserGroup suffix is
    // added then.
    if(userEntity != null && StringUtil.isSet(wfUser)) {
      if(userEntity.getAdditionalUserGroups().contains( wfUser )){
        objectNameString += "@@@SwitchUserGroup"+wfUser;
      }
    }

    // The returned vector must have an element at `workflowsVectorIndex` holding workflow XML, or
    // the cast or get below fails.
    Vector workflowsVector = session.getIBISClient().getObjectListCompressed(session.getUser(), objectNameString, "workflow_list");
   
    DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
    StringReader workflowXMLStringReader = new StringReader((String)workflowsVector.get( workflowsVectorIndex ));
    workflowsVector = null;
    I_Workflows wfs =reader.read(workflowXMLStringReader);
    
    // Every included group name must exist before anything is tagged, so a typo aborts the whole
    // call with no partial tagging.
    for(String wfgName : includeGroups) {
      if(wfs.getWorkflowGroupsByName( wfgName ).isEmpty()){
        throw new VelnonexException("Workflow group not found: " + wfgName);
      }
    }
    
    // An empty include list means tag all groups minus the excludes.
    if(includeGroups.isEmpty()) {
      tagAllGroups( session, tagName, wfUser, tagWfTypes, excludeGroups, wfs );
        
    }else {
      tagMultipleGroups( session, tagName, wfUser, includeGroups, tagWfTypes, wfs );
    }
  }

  /**
   * Each group not in the exclude list (exact, case-sensitive name match) is tagged once per
   * requested type, subject to the type filter in `tagWorkflowGroup`.
   */
  private void tagAllGroups( Session session, String tagName, String wfUser, Set<String> tagWfTypes, List<String> excludeGroups, I_Workflows wfs ) throws VelnonexException {
    for(I_WorkflowGroup wfg : wfs.getWorkflowGroups()) {
      if(excludeGroups.contains( wfg.getName() )) {
        continue;
      }
      for(String type : tagWfTypes) {
        tagWorkflowGroup( session, tagName, wfUser, wfg, type );
      }
    }
  }
  
  /**
   * Scans all groups for each requested name, so several groups with the same name are all tagged,
   * and a name listed twice is tagged twice.
   */
  private void tagMultipleGroups( Session session, String tagName, String wfUser, List<String> includeGroups, Set<String> tagWfTypes, I_Workflows wfs ) throws VelnonexException {
    for(String group : includeGroups) {
      for(I_WorkflowGroup wfg : wfs.getWorkflowGroups()) {
        if(group.equals( wfg.getName() ) ) {
          for(String type : tagWfTypes) {
            tagWorkflowGroup( session, tagName, wfUser, wfg, type );
          }
        }
      }
    }
  }

  /**
   * "all" tags the group under its own type. A specific type tags only groups whose type matches
   * it, ignoring case, and skips the others silently.
   */
  private void tagWorkflowGroup( Session session, String tagName, String wfUser, I_WorkflowGroup wfg, String type) throws VelnonexException {
    if(type.equalsIgnoreCase("all")) {
      tagObject( session, tagName, wfUser, wfg.getName(), wfg.getWorkflowType());
    }else if(type.equalsIgnoreCase(wfg.getWorkflowType())) {
      tagObject( session, tagName, wfUser, wfg.getName(), type);
    }
  }
  
  /**
   * Example: group "billing", type "t1", owner "ops" gives object name "billing###t1###ops", set
   * to the tag at version "HEAD".
   */
  private void tagObject( Session session, String tagName, String wfUser, String wfgName, String wfgType ) throws VelnonexException {
    String objectName = wfgName + "###" + wfgType + "###" + wfUser;
    String objectType = "tag_user_workflowgroup###" + session.getClientUID();

    session.getIBISClient().modifyObject( session.getUser(), objectName, objectType, tagName, "HEAD" );
  }
  
  /**
   * Used for group, exclude and type lists, all split on `GROUP_DELIMITER`.
   */
  private List<String> getCommaSeparatedValues(String values) {
    return StringUtil.explode( 
        TagCommand.GROUP_DELIMITER, 
        values, 
        true);
  }
  
  /**
   * Fetches the named user or group from the server as XML and parses it into a new entity.
   */
  protected IBISUserEntity getIbisUserEntity(Session session, String wfUser) throws VelnonexException{
    String res = session.getIBISClient().getObject( session.getUser(), wfUser, "getUserOrUserGroup" );
    IBISUserEntity userEntity = new IBISUserEntity();
    userEntity.fromXMLString( res );
    return userEntity;
  }
  
  /**
   * Returns 1 if `wfUser` is the given user's primary group or one of its additional groups, and 2
   * for any other name.
   */
  protected int determineWorkflowsVectorIndex(IBISUserEntity currentUser, String wfUser) {
    if(wfUser.equals(currentUser.getUserGroup()) ) {
      return 1;
    }else if(currentUser.getAdditionalUserGroups().contains( wfUser )){
      return 1;
    } 
    return 2;    
  }
}
