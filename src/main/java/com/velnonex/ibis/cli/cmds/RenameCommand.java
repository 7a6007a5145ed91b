/*
 * Implements the CLI rename command for workflows, modules, metadata, repository directories and
 * repository files. execute takes the first rename option present, in a fixed order, requires
 * --renameTo with it, and calls the matching private helper with both option values. The workflow
 * and module helpers check both names and ask the server whether each exists before sending a
 * modify request. Metadata, directory and file renames are handed to MetadataClient or
 * RepositoryClient. Any failure becomes an error CommandResult unless CommandUtils classes it as a
 * payload exception.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.admin.metadataregistry.MetadataClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/*
 * This CLI Command is used to rename workflow, module , 
 * metadata, repository directories and repository files
 *
 */
public class RenameCommand implements Command {

	private final static IBISTracer Tracer = IBISTracer.getTracer(RenameCommand.class);
	
	/**
	 * Long option names. execute tests them in the order workflow, module, metadata, directory,
	 * file, which is not the order declared here.
	 */
	public static final String OPT_RENAME_METADATA = "renameMetadata";
	public static final String OPT_RENAME_WORKFLOW = "renameWorkflow";
	public static final String OPT_RENAME_MODULE = "renameModule";
	public static final String OPT_RENAME_DIRECTORY = "renameDirectory";
	public static final String OPT_RENAME_OBJECT = "renameFile";
	public static final String OPTION_RENAME_TO = "renameTo";
	
	public String getName() {
		return "rename";
	}

	public String getUsage() {
		return "[OPTIONS]";
	}

	public String getDescription() {
		return "Rename resources of the Process Engine such as modules, workflows, and metadata";
	}

	public Options getOptions() {
		Options opts = new Options();

		// Each option takes one value, and these literals must stay equal to the constants that
		// execute looks up.
		opts.addOption(null, "renameMetadata", true, "Metadata to rename");
		opts.addOption(null, "renameWorkflow", true, "Workflow to rename");
		opts.addOption(null, "renameModule", true, "Module to rename");
		
		opts.addOption(null, "renameDirectory", true, "Repository Directory to rename");
		opts.addOption(null, "renameFile", true, "Repository File to rename");
		
		opts.addOption(null, "renameTo", true, "Name to rename to");

		return opts;
	}

	public CommandResult execute(Session session, CommandLine line) {

		CommandResult res = null;
		try {
			CommandUtils.debugLineOptions(line.getOptions());

		
			// Only the first matching option is acted on. For example, --renameModule A
			// --renameWorkflow B --renameTo C renames workflow B and ignores A.
			if (line.hasOption(OPT_RENAME_WORKFLOW)) {
				if(!line.hasOption(OPTION_RENAME_TO)){
					throw new VelnonexException("Invalid syntax for rename Workflow.\n" +
							"Usage: rename --renameWorkflow <workflowName> --renameTo <newName>");
				}
				renameWorkflow(session,
						(line.getOptionValue(OPT_RENAME_WORKFLOW)),
						line.getOptionValue(OPTION_RENAME_TO));
			} else if (line.hasOption(OPT_RENAME_MODULE)) {
				if(!line.hasOption(OPTION_RENAME_TO)){
					throw new VelnonexException("Invalid syntax for rename Module.\n" +
							"Usage: rename --renameModule <moduleName> --renameTo <newName>");
				}
				renameModule(session, 
						(line.getOptionValue(OPT_RENAME_MODULE)),
						line.getOptionValue(OPTION_RENAME_TO));
			} else if (line.hasOption(OPT_RENAME_METADATA)) {
				if(!line.hasOption(OPTION_RENAME_TO)){
					throw new VelnonexException("Invalid syntax for rename Metadata.\n" +
							"Usage: rename --renameMetadata <metadataName> --renameTo <newName>");
				}
				renameMetadata(session, 
						(line.getOptionValue(OPT_RENAME_METADATA)),
						line.getOptionValue(OPTION_RENAME_TO));
			} else if (line.hasOption(OPT_RENAME_DIRECTORY)) {
				if(!line.hasOption(OPTION_RENAME_TO)){
					throw new VelnonexException("Invalid syntax for rename Directory.\n" +
							"Usage: rename --renameDirectory <fullPath> --renameTo <newDirectoryName>");
				}
				renameDirectory(session,
						(line.getOptionValue(OPT_RENAME_DIRECTORY)),
						line.getOptionValue(OPTION_RENAME_TO));
			} else if (line.hasOption(OPT_RENAME_OBJECT)) {
				if(!line.hasOption(OPTION_RENAME_TO)){
					throw new VelnonexException("Invalid syntax for rename Object.\n" +
							"Usage: rename <option> <arg> --renameTo <arg>");
				}
				renameObject(session,
						(line.getOptionValue(OPT_RENAME_OBJECT)),
						line.getOptionValue(OPTION_RENAME_TO));
			} else {
				throw new VelnonexException("Invalid syntax for rename.\n" +
						"Usage: rename <option> <arg> --renameTo <arg>");
			}
			
			res = new CommandResult("OK");
			
		} catch (VelnonexException ex) {
			// VelnonexExceptions that CommandUtils classifies as payload exceptions are reported as
			// OK instead of as a failure.
			if (!CommandUtils.isPayloadException(ex)) {
				res = new CommandResult(ex);
			} else {
				res = new CommandResult("OK");
			}
		} catch (Exception ex) {
			res = new CommandResult(ex);
		}
		return res;
	}
	
	private void renameWorkflow(Session session, String oldName, String newName) throws Exception {
		Tracer.debug("renameWorkflow "+oldName+" to "+newName);
		// The name as typed is kept for the existence check and its error message, while the
		// modify request below uses the trimmed name.
		String untrimmedOldName = oldName;
		oldName = oldName.trim();
		newName = newName.trim();
		// The pattern refuses a name that starts with a dot or holds any character other than
		// letters, digits, hyphen, underscore, dot or space. An empty name and the word workflow
		// in any case are refused as well.
		if (!StringUtil.isNotSet(oldName) && !IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", oldName) && !"workflow".equalsIgnoreCase(oldName)) {
			if (!StringUtil.isNotSet(newName) && !IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", newName) && !"workflow".equalsIgnoreCase(newName)) {
				// Lookups join the name and the client UID with ###. Boolean.valueOf is true only
				// for the text true, so any other reply, including null, counts as a missing
				// workflow.
				String res = session.getIBISClient().getObject(session.getUser(), untrimmedOldName+"###"+ session.getClientUID(), "CheckIfWorkflowExists");
				if (!Boolean.valueOf(res)) throw new VelnonexException("Workflow "+untrimmedOldName+" does not exist.");
				// The target must not already exist. The same reply rule applies, so only a reply
				// of true stops the rename.
				res = session.getIBISClient().getObject(session.getUser(), newName +"###"+ session.getClientUID(), "CheckIfWorkflowExists");
				if (Boolean.valueOf(res)) throw new VelnonexException("Workflow "+newName+" already exists.");
				// The request passes the trimmed old name, a key built from workflow_name and the
				// client UID, and the new name.
				session.getIBISClient().modifyObject(session.getUser(), oldName,"workflow_name###"+session.getClientUID(), newName, "");
			} else {
				throw new VelnonexException("Invalid target workflow name.");
			}
		} else {
			throw new VelnonexException("Invalid source workflow name.");
		}
	}
	
	private void renameModule(Session session, String oldName, String newName) throws Exception {
		Tracer.debug("renameModule "+oldName+" to "+newName);
		oldName = oldName.trim();
		newName = newName.trim();
		// Same name rule as for workflows, with module as the reserved word.
		if (!StringUtil.isNotSet(oldName) && !IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", oldName) && !"module".equalsIgnoreCase(oldName)) {
			if (!StringUtil.isNotSet(newName) && !IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", newName) && !"module".equalsIgnoreCase(newName)) {
				// The reply names the user holding the module. Any set value means the module
				// exists, so an empty reply is treated as missing.
				String owner = session.getIBISClient().getObject(session.getUser(), oldName+"###"+ session.getClientUID(), "GetUserWhereModuleExists");
				if (!StringUtil.isSet(owner)) 
					throw new VelnonexException("Module "+oldName+" does not exist.");
				owner = session.getIBISClient().getObject(session.getUser(), newName +"###"+ session.getClientUID(), "GetUserWhereModuleExists");
				if (StringUtil.isSet(owner))
					throw new VelnonexException("Module "+newName+" already exists.");
				session.getIBISClient().modifyObject(session.getUser(), oldName, "module_name###"+session.getClientUID(), newName, "");
				
			} else {
				throw new VelnonexException("Invalid target module name.");
			}
		} else {
			throw new VelnonexException("Invalid source module name.");
		}
	}
	
	private void renameMetadata(Session session, String oldName, String newName) throws Exception {
		// No trimming or checks happen here. MetadataClient receives the names exactly as given,
		// along with the session's user, client UID and additional user group.
		MetadataClient client = new MetadataClient(session.getIBISClient(),session.getUser(),session.getClientUID(), session.getUsedAdditionalUserGroup());
		client.renameMetadata(oldName, newName);
	}
	
	private void renameDirectory(Session session, String oldName, String newName) throws Exception{
		Tracer.debug("renameDirectory "+oldName+" to "+newName);
		oldName = oldName.trim();
		newName = newName.trim();
		if(!StringUtil.isNotSet(oldName)){
			// The target is a single directory name, so a slash is refused, while the source is
			// given as a full path.
			if(!StringUtil.isNotSet(newName) && !newName.contains("/")){
				RepositoryClient client = new RepositoryClient(session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
				client.renameDirectory(oldName, newName);	
			}else {
				throw new VelnonexException("Invalid target directory name.");
			}
		} else {
			throw new VelnonexException("Invalid source directory name.");
		}
	}
	
	private void renameObject(Session session, String oldName, String newName) throws Exception{
		Tracer.debug("renameFile "+oldName+" to "+newName);
		oldName = oldName.trim();
		newName = newName.trim();
		if(!StringUtil.isNotSet(oldName)){
			// For files only the presence of the target is checked. No character rule applies to
			// the name.
			if(StringUtil.isNotSet(newName)){
				throw new VelnonexException("Invalid target file name.");
			}else{
				RepositoryClient client = new RepositoryClient(session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
				// The rename is a read-modify-write: the stored object is fetched by the given
				// name, renamed, and written back whole with updateObject.
				RepositoryObject repositoryObject = client.getObject(oldName);
				repositoryObject.setName(newName);
				client.updateObject(repositoryObject);
			}
		}else{
			throw new VelnonexException("Invalid source file name.");
		}
	}

}
