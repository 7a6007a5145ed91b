/*
 * Deletes workflows, modules, users or user groups on the engine through the session's client,
 * picking one action from the parsed command line. Workflow and module names come as
 * comma-separated lists. Each name is resolved to its owner, the owner decides a delete file type,
 * and the current definition is fetched and uploaded again under that type, so the delete is
 * carried out as an upload. Failures are collected per name and turned into one VelnonexException,
 * which execute maps to an ERROR result. Users and groups are looked up first and then removed
 * with a single deleteObject call.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.io.XMLWriter;

public class DeleteCommand implements Command
{
    /**
     * getOptions registers each of these as a long option with no short form and one required
     * argument, and execute looks them up by the same strings.
     */
    public static final String OPT_DELETE_WORKFLOW = "deleteWorkflow";
    public static final String OPT_DELETE_MODULE = "deleteModule";
    public static final String OPT_DELETE_USER = "deleteUser";
    public static final String OPT_DELETE_USER_GROUP = "deleteUserGroup";

    public DeleteCommand()
    {
    }

    @Override
    public String getName() { return "delete"; }

    @Override
    public String getUsage() { return "[OPTIONS]"; }

    @Override
    public String getDescription()
    {
        return "Delete workflows, modules, users, or user groups of the velnonex Process Engine";
    }

    @Override
    public Options getOptions()
    {
        Options opts = new Options();

        opts.addOption(null, OPT_DELETE_WORKFLOW, true, "Remove workflow with given name");
        opts.addOption(null, OPT_DELETE_MODULE, true, "Remove the module with given name");
        opts.addOption(null, OPT_DELETE_USER, true, "Remove user with with given name");
        opts.addOption(null, OPT_DELETE_USER_GROUP, true, "Remove user group with given name");
        
        return opts;
    }

    /**
     * Only the first option found, in the order workflow, module, user, user group, is acted on;
     * any others on the same line are ignored.
     */
    @Override
    public CommandResult execute(Session session, CommandLine line)
    {
        CommandResult res;
        String successMessage="";
        String userOrUserGroupToBeDeleted="";
        try {
            CommandUtils.debugLineOptions(line.getOptions());


            if (line.hasOption(OPT_DELETE_WORKFLOW))
            {
                deleteWorkflow(session, line.getOptionValue(OPT_DELETE_WORKFLOW));
                successMessage = "1-OK: Workflow deleted successfully.";
            }
            else if(line.hasOption(OPT_DELETE_MODULE))
            {
                deleteModule(session, line.getOptionValue(OPT_DELETE_MODULE));
                successMessage = "1-OK: module deleted successfully.";
            }
            else if(line.hasOption(OPT_DELETE_USER))
            {
                userOrUserGroupToBeDeleted = line.getOptionValue(OPT_DELETE_USER);
                validateUserOrUserGroupToBeDeleted(session,userOrUserGroupToBeDeleted,"getUserOrUserGroup");
                deleteUser(session, userOrUserGroupToBeDeleted);
                successMessage = "1-OK: user deleted successfully.";
            }
            else if(line.hasOption(OPT_DELETE_USER_GROUP))
            {
                userOrUserGroupToBeDeleted = line.getOptionValue(OPT_DELETE_USER_GROUP);
                validateUserOrUserGroupToBeDeleted(session,userOrUserGroupToBeDeleted,"getUserOrUserGroup");
                deleteUserGroup(session, userOrUserGroupToBeDeleted);
                successMessage = "1-OK: userGroup deleted successfully.";
            }
            // With none of the four options present nothing is deleted and the result is still OK,
            // with an empty message.
            res = new CommandResult("OK", successMessage);
        }
        catch(VelnonexException ex)
        {
            // VelnonexException, including the summaries built by deleteWorkflow and deleteModule,
            // becomes an ERROR result carrying its error key; every other exception goes through
            // the CommandResult exception constructor.
            res = new CommandResult("ERROR", ex.getErrorKey());
        }
        catch(Exception ex)
        {
            res = new CommandResult(ex);
        }
        return res;
    }

    private void deleteUserGroup(Session session, String userGroupName) throws VelnonexException
    {
        // The third argument joins the object kind and the session's client UID with "###";
        // deleteUser uses the same layout with "user" in place of "user_group".
        session.getIBISClient().deleteObject(session.getUser(), userGroupName,"user_group###"+session.getClientUID());
    }

    private void deleteUser(Session session, String userName) throws VelnonexException
    {
        session.getIBISClient().deleteObject(session.getUser(), userName,"user###"+session.getClientUID());
    }

    /**
     * Throws only when the lookup completes and returns an empty or unset answer; if the lookup
     * itself throws, that error is dropped and the caller goes on to the delete.
     */
    private void validateUserOrUserGroupToBeDeleted(Session session, String userOrUserGroupToBeDeleted, String objectType) throws VelnonexException
    {
      String data = null;
      boolean hasOtherError = false;
      try
      {
       data = session.getIBISClient().getObject(session.getUser(), userOrUserGroupToBeDeleted, objectType);
      }
      catch(Exception ex)
      {
          hasOtherError = true;
      }
      if(StringUtil.isNotSet(data) && !hasOtherError)
      {
          throw new VelnonexException("2-NOK: User or User group does not exist : " + userOrUserGroupToBeDeleted);
      }
    }

    /**
     * names is a comma-separated list, for example "a,b,a", which is processed as the two names a
     * and b. Each name is handled on its own, so names that succeed stay deleted even when others
     * fail, and the exception thrown at the end lists only the failures.
     */
    private void deleteWorkflow(Session session, String names) throws VelnonexException
    {
        // The HashSet removes duplicates but keeps no order, so names are processed, and failures
        // reported, in no fixed order.
        Set<String> nameSet = new HashSet<>(StringUtil.explode(",", names));
        Map<String, Throwable> failures = new HashMap<>(0);

        for (String name : nameSet)
        {
            try
            {
                // The owner lookup keys the workflow as name###clientUID; an empty answer is
                // reported as a missing workflow.
                String owner = session.getIBISClient().getObject(
                        session.getUser(),
                        name + 
                        "###" + 
                        session.getClientUID(), 
                        "GetUserWhereWorkflowExists"
                    );
                if (StringUtil.isNotSet(owner))
                {
                    throw new Exception("2-NOK: Workflow does not exist: " + name);
                }
                
                //
                // choose the delete type depending on the owner
                //
                
                String fileType;
                // When the session user owns the workflow, or the owner is another single user,
                // the plain delete type is used; only a group owner gets its name appended, e.g.
                // owner "sales" gives "delete_user_workflow_group_withModules_sales".
                if (!owner.equals(session.getUser()))
                {
                    String res = session.getIBISClient().getObject(session.getUser(), owner, "getUserOrUserGroup");
                    IBISUserEntity userEntity = new IBISUserEntity();
                    userEntity.fromXMLString(res);
                    if (userEntity.isGroup())
                    {
                        fileType = "delete_user_workflow_group_withModules_"+owner;
                    }
                    else
                    {
                        fileType = "delete_user_workflow_withModules_";
                    }
                }
                else
                {
                    fileType = "delete_user_workflow_withModules_";
                }
                
                
                //
                // load workflow definitions
                //

                String data = session.getIBISClient().getObject(
                    session.getUser(),
                    name + 
                    "###" + 
                    session.getClientUID(), 
                    "getWorkflow"
                );
                // The definition must exist and parse to at least one workflow; both misses are
                // reported with the same "3-NOK" message.
                if (!StringUtil.isSet(data))
                {
                    throw new Exception("3-NOK: Workflow not found: '"+name+"'");
                }
                DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
                StringReader workflowXMLStringReader = new StringReader(data);
                I_Workflows wfs = reader.read(workflowXMLStringReader);
                if (wfs.getWorkflows().isEmpty())
                {
                    throw new Exception("3-NOK: Workflow not found: '"+name+"'");
                }

                // The parsed workflows are written back to an in-memory buffer and uploaded as
                // workflow.xml under the chosen delete type, which is what performs the delete.
                try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream())
                {
                    DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
                    writer.write(wfs, bos);
                    session.getIBISClient().uploadFile(
                            session.getUser(),
                            "workflow.xml###" + session.getClientUID(),
                            fileType,
                            bos.getInputStream()
                    );
                }
            } catch (Throwable t)
            {
                // Catching Throwable keeps one bad name from stopping the loop; the name is the
                // map key, so its message can be reported afterwards.
                failures.put(name, t);
            }
        }
        if (!failures.isEmpty())
        {
            StringBuilder sb = new StringBuilder("Workflow delete failed:\r\n");
            for (Map.Entry<String, Throwable> entry : failures.entrySet())
            {
                // Messages containing "@@@" are reduced to their second segment, e.g.
                // "E1@@@Workflow in use@@@x" becomes "3-NOK: Workflow in use"; other messages are
                // copied as they are, one per CRLF-terminated line.
                if(entry.getValue().getMessage().contains("@@@"))
                {
                String[] parts = entry.getValue().getMessage().split("@@@");
                String part1 = parts[1];
                    sb.append("3-NOK: ").append(part1).append("\r\n");
                }
                else
                {
                 sb.append(entry.getValue().getMessage()).append("\r\n");
                }
            }
            throw new VelnonexException(sb.toString());
        }
    }

    /**
     * Follows deleteWorkflow for modules, with the same name splitting, owner lookup, failure
     * collection and message reduction. The delete types differ, and the module XML is handled as
     * a plain dom4j document rather than through the workflows reader and writer.
     */
    private void deleteModule(Session session, String names) throws VelnonexException
    {

        Set<String> nameSet = new HashSet<>(StringUtil.explode(",", names));
        Map<String, Throwable> failures = new HashMap<>(0);

        for (String name : nameSet)
        {
            try
            {
                String owner = session.getIBISClient().getObject(
                        session.getUser(),
                        name + 
                        "###" + 
                        session.getClientUID(), 
                        "GetUserWhereModuleExists"
                    );
                if (StringUtil.isNotSet(owner))
                {
                    throw new Exception("2-NOK: Module does not exist: " + name);
                }
                
                
                //
                // choose the delete type depending on the owner
                //
                
                String fileType;
                // Group owners get their name appended, e.g. "delete_user_module_group_sales"; the
                // session user or another single user gets "delete_user_module".
                if (!owner.equals(session.getUser()))
                {
                    String res = session.getIBISClient().getObject(session.getUser(), owner, "getUserOrUserGroup");
                    IBISUserEntity userEntity = new IBISUserEntity();
                    userEntity.fromXMLString(res);
                    if (userEntity.isGroup())
                    {
                        fileType = "delete_user_module_group_"+owner;
                    }
                    else
                    {
                        fileType = "delete_user_module";
                    }
                }
                else
                {
                    fileType = "delete_user_module";
                }

                String data = session.getIBISClient().getObject(
                        session.getUser(), 
                        name + 
                        "###" + 
                        session.getClientUID(), 
                        "getModule");

                Document serverModuleDocument;
                if (!StringUtil.isSet(data))
                {
                    throw new Exception("3-NOK: Module not found: '"+name+"'");
                }
                serverModuleDocument = XmlUtil.getDocument(new StringReader(data));

                FastByteArrayOutputStream bos = new FastByteArrayOutputStream();

                // XMLWriter buffers its output, so closing it before the upload is what makes the
                // whole document reach bos; uploading first could send a truncated file.
                XMLWriter w = new XMLWriter(bos);
                w.write(serverModuleDocument);
                w.close();

                session.getIBISClient().uploadFile(
                        session.getUser(),
                        "module.xml###" + session.getClientUID(),
                        fileType,
                        bos.getInputStream()
                );

            } catch (Throwable t)
            {
                failures.put(name, t);
            }
        }
        if (!failures.isEmpty())
        {
            StringBuilder sb = new StringBuilder("Module delete failed:\r\n");
            for (Map.Entry<String, Throwable> entry : failures.entrySet())
            {
                if(entry.getValue().getMessage().contains("@@@"))
                {
                String[] parts = entry.getValue().getMessage().split("@@@");
                String part1 = parts[1];
                    sb.append("3-NOK: ").append(part1).append("\r\n");
                }
                else
                {
                 sb.append(entry.getValue().getMessage()).append("\r\n");
                }
            }
            throw new VelnonexException(sb.toString());
        }
    }
}
