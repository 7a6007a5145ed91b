/*
 * Runs one of four deployment actions chosen from the command line. These are merging deployment
 * properties into a workflow export archive, merging two property files into one, creating a
 * property file from an export archive, or registering a portal WAR with the server. The first
 * three work on local files and the JVM temp directory through IBISWorkflowEngineHelper2; only the
 * portal action calls the session's client. The options are shared static instances, so getOptions
 * and getOfflineOptions hand out the same Option objects, and execute reads values by their long
 * names. Any exception ends as an error CommandResult, and success returns a plain OK.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper2;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

public class DeployCommand implements Command
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(DeployCommand.class);


    /**
     * Each option has no short name and takes one argument; its long name is the only key execute
     * uses.
     */
    private static final Option WORKFLOWARCHIVE  = new Option( null, "deployWorkflowArchive", true, "Input file for deployment");
    private static final Option USER             = new Option( null, "deployUser", true, "Target user or group for deployment");
    private static final Option DEPLOYCONFIGURATION             = new Option( null, "deployConfiguration", true, "Property configuration file for deployment (ibis_deploy.xml)");

    private static final Option SYSTEMNAME       = new Option( null, "deploySystemName", true, "Name of the corresponding system e.g. server name");
    private static final Option CREATEDEPLOYMENTPROPS = new Option( null, "deployCreateProperties", true, "File name for deployment properties created from export archive");
    private static final Option SOURCEDEPLOYMENTPROPS = new Option( null, "deploySourceProperties", true, "File name of deployment properties for merging");
    private static final Option TARGETDEPLOYMENTPROPS = new Option( null, "deployTargetProperties", true, "File name of deployment properties for merging");
    private static final Option MERGEDDEPLOYMENTPROPS = new Option( null, "deployMergedProperties", true, "File name of merged properties");
    public static final Option MERGEDARCHIVE = new Option( null, "deployMergedArchive", true, "Modified archive for deployment");
    public static final Option PORTALARCHIVENAME = new Option( null, "deployPortalArchive", true, "Input Portal Archive name for deployment");
    
    @Override
    public String getName() { return "deploy"; }

    @Override
    public String getUsage() { return "[OPTIONS]"; }

    @Override
    public String getDescription()
    {
        return "Use of different deployment functions";
    }

    /**
     * Builds a set holding four of the options; getOptions copies all of them into its own set, so
     * a change here changes both.
     */
    public Options getOfflineOptions()
    {
        Options opts = new Options();

        opts.addOption(CREATEDEPLOYMENTPROPS);
        opts.addOption(SOURCEDEPLOYMENTPROPS);
        opts.addOption(TARGETDEPLOYMENTPROPS);
        opts.addOption(MERGEDARCHIVE);
        
        return opts;
    }

    @Override
    public Options getOptions()
    {
        Options opts = new Options();

        opts.addOption(WORKFLOWARCHIVE);
        opts.addOption(USER);
        opts.addOption(DEPLOYCONFIGURATION);
        
        opts.addOption(SYSTEMNAME);
        opts.addOption(PORTALARCHIVENAME);
        // The loop variable is typed Object, so each entry is cast back to Option before being
        // added.
        for(Object o : getOfflineOptions().getOptions())
        {
            opts.addOption((Option) o);
        }
        opts.addOption(MERGEDDEPLOYMENTPROPS);

        return opts;
    }

    /**
     * Actions are tested in a fixed order: merged archive, then source or target properties, then
     * create properties, then portal archive. Only the first match runs; with none, a "Missing
     * deploy option." error is returned.
     */
    @SuppressWarnings("deprecation")
    @Override
    public CommandResult execute(Session session, CommandLine line)
    {
        CommandResult res;
        try {
            CommandUtils.debugLineOptions(line.getOptions());


            // merge properties into archive
            if (line.hasOption(MERGEDARCHIVE.getLongOpt()))
            {
                // Merging into an archive needs the export archive, the merged property file and
                // the output archive name; a missing one stops the action before any file is
                // opened.
                if (StringUtil.isNotSet(line.getOptionValue(WORKFLOWARCHIVE.getLongOpt())))
                {
                    throw new VelnonexException("Missing workflow export archive.");
                }
                if (StringUtil.isNotSet(line.getOptionValue(MERGEDDEPLOYMENTPROPS.getLongOpt())))
                {
                    throw new VelnonexException("Missing merged deployment properties.");
                }
                
                if (StringUtil.isNotSet(line.getOptionValue(MERGEDARCHIVE.getLongOpt())))
                {
                    throw new VelnonexException("Missing merged archive file name.");
                }
                
                //
                // gather information
                //
                
                Document doc = XmlUtil.getDocumentThrowing(line.getOptionValue(MERGEDDEPLOYMENTPROPS.getLongOpt()));
                // The system name comes from the first System/Name found on this path in the
                // merged property file; if the path is absent, "default" is used.
                Node node = doc.getRootElement().selectSingleNode("/Deploy/DeployList/Workflow/Module/Property/System/Name");
                String systemName = "default";
                if (node != null)
                {
                    systemName = node.getText();
                }
                
                // The nested try blocks close the input archive, property file and output archive
                // even when the import throws; the output file is created before the import runs.
                try(FileInputStream in = new FileInputStream(line.getOptionValue(WORKFLOWARCHIVE.getLongOpt())))
                {
                    try(FileInputStream in1 = new FileInputStream(line.getOptionValue(MERGEDDEPLOYMENTPROPS.getLongOpt())))
                    {
                        try(FileOutputStream out = new FileOutputStream(line.getOptionValue(MERGEDARCHIVE.getLongOpt())))
                        {
                            IBISWorkflowEngineHelper2.importDeploymentProperties(in, in1, out, System.getProperty("java.io.tmpdir"), systemName);
                        }
                    }
                }
            }
            // merge project properties
            else if (line.hasOption(SOURCEDEPLOYMENTPROPS.getLongOpt()) || line.hasOption(TARGETDEPLOYMENTPROPS.getLongOpt()))
            {
                // Either source or target alone is enough to pick this action; all three file
                // names are then required, and each missing one has its own error.
                if (StringUtil.isNotSet(line.getOptionValue(SOURCEDEPLOYMENTPROPS.getLongOpt())))
                {
                    throw new VelnonexException("Missing source deployment properties.");
                }
                if (StringUtil.isNotSet(line.getOptionValue(TARGETDEPLOYMENTPROPS.getLongOpt())))
                {
                    throw new VelnonexException("Missing target deployment properties.");
                }
                if (StringUtil.isNotSet(line.getOptionValue(MERGEDDEPLOYMENTPROPS.getLongOpt())))
                {
                    throw new VelnonexException("Missing output file name for merged deployment properties.");
                }

                //
                // gather information
                //
                
                Document doc = XmlUtil.getDocumentThrowing(line.getOptionValue(TARGETDEPLOYMENTPROPS.getLongOpt()));
                // The system name is read from the target file, not the source, with the same path
                // and "default" fallback.
                Node node = doc.getRootElement().selectSingleNode("/Deploy/DeployList/Workflow/Module/Property/System/Name");
                String systemName = "default";
                if (node != null)
                {
                    systemName = node.getText();
                }
                
                try(FastByteArrayOutputStream outputXMLData = new FastByteArrayOutputStream())
                {
                    try(FileInputStream in = new FileInputStream(line.getOptionValue(SOURCEDEPLOYMENTPROPS.getLongOpt())))
                    {
                        try(FileInputStream in1 = new FileInputStream(line.getOptionValue(TARGETDEPLOYMENTPROPS.getLongOpt())))
                        {
                            try(FileOutputStream out = new FileOutputStream(line.getOptionValue(MERGEDDEPLOYMENTPROPS.getLongOpt())))
                            {
                                // The merge writes to an in-memory buffer; it is then parsed and
                                // written again with pretty-print formatting, so the file holds
                                // indented XML rather than the helper's raw output.
                                IBISWorkflowEngineHelper2.mergeDeploymentProperties(in, in1, outputXMLData, systemName);

                                Document outputXML = XmlUtil.getDocument(outputXMLData.getInputStream());
                                XMLWriter xmlWriter;
                                xmlWriter = new XMLWriter(out, XmlUtil.createPrettyPrintFormat(outputXML));
                                xmlWriter.write(outputXML);
                                xmlWriter.close();
                            }
                        }
                    }
                }
            }
            // export new target properties
            else if (line.hasOption(CREATEDEPLOYMENTPROPS.getLongOpt()))
            {
                //
                // check mandatory options
                //

                if (StringUtil.isNotSet(line.getOptionValue(WORKFLOWARCHIVE.getLongOpt())))
                {
                    // Creating properties needs the export archive, the ibis_deploy.xml
                    // configuration file and a system name.
                    throw new VelnonexException("Missing workflow export archive.");
                }
                if (StringUtil.isNotSet(line.getOptionValue(DEPLOYCONFIGURATION.getLongOpt())))
                {
                    throw new VelnonexException("Missing deployment property configuration file (ibis_root/conf/ibis_deploy.xml)");
                }
                if (StringUtil.isNotSet(line.getOptionValue(SYSTEMNAME.getLongOpt())))
                {
                    throw new VelnonexException("Missing corresponding system name.");
                }
                
                String remoteSystemName = line.getOptionValue(SYSTEMNAME.getLongOpt());
                // The name is rejected when it starts with a dot or holds any character outside
                // letters, digits, '-', '_', '.' and space, e.g. "prod-01 eu" passes while ".prod"
                // or "prod/01" fails with LimitedIdentifierString.
                if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", remoteSystemName))
                {
                    throw new VelnonexException("LimitedIdentifierString");
                }
                
                File exportArchive = new File(line.getOptionValue(WORKFLOWARCHIVE.getLongOpt()));
                File outputProps = new File(line.getOptionValue(CREATEDEPLOYMENTPROPS.getLongOpt()));
                // The configuration is handed over as an absolute path, so a relative name is
                // resolved against the current working directory here.
                File ibisDeploy = new File(line.getOptionValue(DEPLOYCONFIGURATION.getLongOpt()));

                try (FastByteArrayOutputStream outputXMLData = new FastByteArrayOutputStream();
                     FileOutputStream out = new FileOutputStream(outputProps))
                {
                    // As in the merge, the export goes to a buffer and is then pretty-printed into
                    // the output file, which is opened before the export starts.
                    IBISWorkflowEngineHelper2.exportDeploymentProperties(
                            new FileInputStream(exportArchive),
                            outputXMLData,
                            remoteSystemName,
                            System.getProperty("java.io.tmpdir"),
                            ibisDeploy.getAbsolutePath()
                            );

                    Document outputXML = XmlUtil.getDocument(outputXMLData.getInputStream());
                    XMLWriter xmlWriter;
                    xmlWriter = new XMLWriter(out, XmlUtil.createPrettyPrintFormat(outputXML));
                    xmlWriter.write(outputXML);
                    xmlWriter.close();
                }
            }
            //Portal handling
            else if (line.hasOption(PORTALARCHIVENAME.getLongOpt()))
            {
            	String warFilePath = line.getOptionValue(PORTALARCHIVENAME.getLongOpt());
            	// The WAR name is the file name up to its first dot, e.g. with '/' as separator
            	// "/opt/app/portal.v2.war" gives startIndex 8, endIndex 15 and "portal". A path
            	// without a separator gives -1, so the name starts at index 0; a file name without
            	// a dot makes substring throw, which ends as an error result.
            	int startIndex = warFilePath.lastIndexOf(File.separator);
            	// look for the extension only within the file name, not in directory names
            	int endIndex = warFilePath.indexOf(".", startIndex + 1);
            	String warName = warFilePath.substring(startIndex+1,endIndex);
            	
            	I_IBISClientInterface client = session.getIBISClient();
            	// The derived name is the object key and the full path is the value passed to the
            	// server; the last argument is null.
            	client.modifyObject(session.getUser(), warName, "portletDeploymentExternalWar", warFilePath, null);
            }
            else
            {
            	throw new Exception("Missing deploy option.");
            }
            res = new CommandResult("OK");
        }
        catch(Exception ex)
        {
            // VelnonexException is not handled separately here, so missing-option errors also go
            // through the exception constructor.
            res = new CommandResult(ex);
        }
        return res;
    }
}
