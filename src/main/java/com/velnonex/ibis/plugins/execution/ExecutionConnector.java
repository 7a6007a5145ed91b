/*
 * Runs an external command for one workflow step and returns its result as the step's output.
 * execute checks that there is an output stream and builds the property handlers. runCommand then
 * reads the module properties and creates the temp files that the Parameters placeholders call
 * for. It builds the command and environment, starts the process and copies the result into the
 * output. A static pool of OutputThread workers drains each process's stdout and stderr, so the
 * process cannot stall on a full pipe. The job queue, the thread list and the idle counter are
 * static and shared by all instances, and the queue is guarded by locking on pool.
 */
package com.velnonex.ibis.plugins.execution;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.Executor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.dom4j.Document;

/**
 * Plugin Component which calls an external command / executable.
 */
public class ExecutionConnector implements I_IBIS_SC_PluginInterface {


    private static final IBISTracer Tracer = IBISTracer.getTracer(ExecutionConnector.class);

    private static final String DOUBLE_QUOTE = "\"";

    /**
     * Read-buffer size for feeding the input into the process's stdin when InputStreamBufferSize
     * is absent or is not an integer.
     */
    protected static final int DEFAULT_INPUT_STREAM_BUFFER_SIZE = 4 * 1024;

    /**
     * Every OutputThread started so far, so that stopThreads can interrupt each one.
     */
    static Vector threads = new Vector();
    /**
     * Queue of stream-copy jobs, each an Object[] of {source stream, target stream or null,
     * Monitor}; it is also the lock and wait/notify object for the workers, and stays null until
     * the first instance is constructed.
     */
    static LinkedList pool;
    /**
     * Number of workers currently blocked in pool.wait(); it is changed and read only while
     * holding the pool lock.
     */
    static int freeThreads = 0;
    /**
     * Set by stopThreads; a worker that sees it returns instead of waiting for another job.
     */
    static boolean isEnd = false;


    /**
     * The first instance to find pool null creates the queue and two workers, and later instances
     * share them.
     */
    public ExecutionConnector(){
        synchronized (threads)
        {
            if (pool == null)
            {
                threads = new Vector();
                pool = new LinkedList();
                createNewThreads();
            }
        }
    }
    /**
     * Starts two more workers, named from the current list size (OutputThread-0, -1, then -2, -3
     * and so on); called at construction and whenever fewer than two workers are idle as jobs are
     * queued.
     */
    private void createNewThreads()
    {
        Tracer.debug("createNewThreads:");
        for(int i = 0; i < 2; i++)
        {
            OutputThread t = new OutputThread();
            t.setName("OutputThread-" + threads.size());
            t.start();
            threads.add(t);
        }
    }

    /**
     * Stops all output threads and releases the pool.
     */
    public static void stopThreads(){
        Tracer.warn("stopThreads:");
        // Setting the flag before interrupting makes each woken worker return rather than go back
        // to waiting.
        isEnd = true;
        if(threads != null)
        {
            for(int i = 0; i < threads.size(); i++)
                ((OutputThread)threads.elementAt(i)).interrupt();

            threads = null;
        }
        pool = null;
    }



    /*******************************************************************************
     *
     * INTERFACE IMPLEMENTATION
     *
     */

    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        return null;
    }

    @Override
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        throw new VelnonexException("FunctionNotYetImplemented", "testConnection");
    }

    /**
     * propertyMessages[0] carries the module properties and the optional propertyMessages[1]
     * carries the workflow system properties, with an empty handler as fallback; any failure
     * inside runCommand is rethrown as ExeConExecutionError, while a missing output stream raises
     * MissingOutputMessage directly.
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.log("execute ExecutionConnector");

        if((outputMessages != null && outputMessages.length != 0) &&
           (outputMessages[0] != null)){

            try {
                IBISPropertyHandler systemPropertyHandler = null;
                if(propertyMessages.length > 1 && propertyMessages[1]  != null) {
                    systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
                } else {
                    systemPropertyHandler = new IBISPropertyHandler();
                }

                IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);

                runCommand(inputMessages, propertyHandler, systemPropertyHandler, outputMessages[0]);
            } catch(Exception ex){
                Tracer.log(ex);
                throw new VelnonexException("ExeConExecutionError", ex);
            }
        } else {
            throw new VelnonexException("MissingOutputMessage");
        }
    }


    /**
     * Steps run in a required order: temp files are written first because their paths are
     * substituted into the command, the stream jobs are queued right after start so output drains
     * while stdin is written, and the process and both monitors are awaited before any output is
     * read.
     */
    private void runCommand(InputStream[] inputStreams, IBISPluginPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties, OutputStream outputStream) throws Exception {
        Tracer.debugf("runCommand: moduleProperties:%s", moduleProperties);
        if(Tracer.isDebugEnabled() && moduleProperties.isRemoteConnector()){
            Tracer.debug("runCommand: workflowSystemProperties:" + workflowSystemProperties);
        }

        InputStream in;

        // -- tmp path determination
        String osName = System.getProperty("os.name");
        String tmpPath;
        // A remote connector uses a tmp directory relative to its working directory; otherwise the
        // directory sits under the server root.
        if(moduleProperties.isRemoteConnector()) {
            tmpPath = "tmp";
        } else {
            tmpPath = IBISController.getIBISRootDirectory() + File.separator + "tmp" + File.separator + "executionConnector";
        }

        File f = new File(tmpPath);
        if(!f.exists()){
            f.mkdirs();
        }

        // read plugin properties
        boolean useInputStream = moduleProperties.getBoolProperty("UseInputStream", false);
        boolean useOutputStream = moduleProperties.getBoolProperty("UseOutputStream", false);
        boolean useErrorStream = moduleProperties.getBoolProperty("UseErrorStream", false);

        boolean isInputConnector = moduleProperties.isInputConnector();
        boolean isOutputConnector = moduleProperties.isOutputConnector();

        // An input connector has no incoming message (in stays null), so it cannot feed stdin, and
        // an output connector may not capture stdout or stderr.
        if(isInputConnector && useInputStream){
            throw new VelnonexException("UseInputStreamAndInputConnectorNotCompatible");
        } else if(isOutputConnector && (useOutputStream || useErrorStream)){
            throw new VelnonexException("UseOutputErrorStreamAndOutputConnectorNotCompatible");
        }

        // Every later read of in is guarded so that it never happens for an input connector.
        if(!isInputConnector){
            if(inputStreams != null && inputStreams.length != 0 && inputStreams[0] != null){
                in = inputStreams[0];
            } else {
                throw new VelnonexException("MissingInputMessage");
            }
        } else {
            in = null;
        }

        String parameters = moduleProperties.getProperty("Parameters","");

        // Placeholders in Parameters decide which temp files are created; Executor.buildCommand
        // later substitutes them into the command.
        boolean hasXPath = parameters.contains("{XPath:");

        // Any text between a token and its closing brace becomes the temp file's extension, e.g.
        // "{File.xml}" yields ".xml" and a bare "{File}" yields "".
        String strArgFileExtension = getFileExtension(parameters, "{File");
        String strArgInputFileExtension = getFileExtension(parameters, "{InputFile");
        String strArgOutputFileExtension = getFileExtension(parameters, "{OutputFile");
        String strArgScriptFileExtension = getFileExtension(parameters, "{ScriptFile");

        boolean useFileInArg = parameters.contains("{File");

        boolean useInputFileInArg = parameters.contains("{InputFile");
        boolean useOutputFileInArg = parameters.contains("{OutputFile");

        boolean useScriptFile = parameters.contains("{ScriptFile");

        if(isInputConnector){
            if(hasXPath){
                throw new VelnonexException("InputConnectorAndHasXPathIncompatible");
            } else if(useInputFileInArg){
                throw new VelnonexException("InputConnectorAndUseInputFileIncompatible");
            }
        }

        if(isOutputConnector && useOutputFileInArg){
            throw new VelnonexException("OutputConnectorAndUseOutputFileIncompatible");
        }

        String filePath = null;
        // A {File} placeholder uses one temp file for both directions: the input is written into
        // it, the command works on it in place and it is copied to the output afterwards; for an
        // input connector the path is only reserved. The file is also made when stdin and XPath
        // are combined, so the input can be read once for parsing and again for stdin.
        if(useFileInArg || (useInputStream && hasXPath)){
            filePath = tmpPath + File.separator + GUIDGenerator.createGUIDUnformatted(strArgFileExtension);
            if(!isInputConnector) { // writes input stream into file
                FileOutputStream fos = new FileOutputStream(filePath);
                IBISPluginStreamUtils.readStream(in, fos);
                fos.close();
            }
            filePath = new File(filePath).getAbsolutePath();
            Tracer.debug("filePath :" + filePath);
        }

        File inputFilePath = null;
        // When the {File} temp file exists, in has already been consumed into it, so the input
        // file is copied from that file instead.
        if(!isInputConnector && !useFileInArg && (useInputFileInArg || (useInputStream && hasXPath))){
            inputFilePath = new File(tmpPath, GUIDGenerator.createGUIDUnformatted(strArgInputFileExtension));

            FileOutputStream fos = new FileOutputStream(inputFilePath);
            IBISPluginStreamUtils.readStream(filePath != null ? new FileInputStream(filePath) : in, fos);
            fos.close();
        }

        File outputFilePath = null;
        // Only a path is reserved here; after the process ends, the file is copied to the output
        // when {OutputFile} is used.
        if( !useFileInArg && (useOutputFileInArg || (useInputStream && hasXPath))){
            outputFilePath = new File(tmpPath, GUIDGenerator.createGUIDUnformatted(strArgOutputFileExtension));
        }

        //write script to file
        File scriptFilePath = null;
        String script = moduleProperties.getProperty("Script", "");

        // A non-empty Script is stored encoded, so it is decoded and turned into text in the
        // server encoding before it is written or substituted.
        if("".equals(script) == false) {
            script = new String(Encoder.decode(script), ServerConfiguration.getServerEncoding());
        }

        if(useScriptFile){
            scriptFilePath = new File(tmpPath, GUIDGenerator.createGUIDUnformatted(strArgScriptFileExtension));

            // on Windows, double quotes are stripped from scripts that reference variables
            if(osName.startsWith("Windows") && script.contains("%")) {
                script = script.replace(DOUBLE_QUOTE, "");
            }

            IBISFileHandler.writeStringToFile(scriptFilePath.getAbsolutePath(), script);
        }
        // Set only when the exit code differs from ExpectedExitValue and ReturnExitValueXML is
        // true; it then replaces all other output.
        byte[] exitStreamValue = null;

        String command = moduleProperties.getProperty("Command");
		String environment = moduleProperties.getProperty("Environment");
		boolean systemEnvironmentToProcess = moduleProperties.getBoolProperty("SystemEnvironmentToProcess", false);
		String envVarEncoding = moduleProperties.getProperty("EnvVarEncoding", "comma");
		String expectedExitValue = moduleProperties.getProperty("ExpectedExitValue");
		boolean returnExitValueXML = moduleProperties.getBoolProperty("ReturnExitValueXML",true);
        String workingDirStr = moduleProperties.getProperty("WorkingDir", null);
        File workingDir = null;
        // An unset or empty WorkingDir leaves workingDir null, so the process runs in the server's
        // current directory.
        if(workingDirStr!=null && !(workingDirStr.isEmpty())){
            workingDir = new File(workingDirStr);
            if(!workingDir.exists()){
                throw new VelnonexException("workingDirNotExists", workingDirStr);
            }
        }

        ByteArrayOutputStream outputBufferStream = null;
        if(command == null || command.isEmpty()) {
            throw new VelnonexException("ExeConCommandNotSet");
        }

        Document asDocument = null;
        // XPath placeholders are resolved against the parsed input, taken from the {File} file,
        // else the input file, else the raw stream, which uses up in.
        if(hasXPath){
            if(filePath == null && inputFilePath != null){
                asDocument = XmlUtil.getDocument(inputFilePath.getAbsolutePath());
            } else if(filePath == null){
                asDocument = XmlUtil.getDocument(in);
            } else {
                asDocument = XmlUtil.getDocument(filePath);
            }
        }

        command = Executor.buildCommand(command, parameters, filePath, inputFilePath, outputFilePath, workflowSystemProperties, asDocument, script, scriptFilePath);
        Tracer.debug("incoming command (will be transformed to string array) : " + command);

        List commandArray = Executor.getCommandStringArray(command, parameters, osName);

        Tracer.debug("Execution Command - StringArray: " + commandArray.toString());

		List<String> processEnv = new ArrayList<String>();
		// Entries are in NAME=value form.
		List<String> userEnvVars = Executor.buildEnvironment(environment, envVarEncoding);

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("Building environment:");
		}
		for (String userVar : userEnvVars)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("add user var " + userVar);
			}
			processEnv.add(userVar);
		}
		if (systemEnvironmentToProcess)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("adding system environment:");
			}
			Map<String, String> systemEnv = System.getenv();

			// System variables are skipped when a user entry has the same name. Without this, the
			// system entry, added later, would overwrite the user value when the map is filled
			// below. E.g. with the user entry PATH=/opt/bin, the process sees only /opt/bin.
			systemVarLoop : for (String sysVarName : systemEnv.keySet())
			{
				for (String userEnvVar : userEnvVars)
				{
					if (userEnvVar.contains("=") && userEnvVar.substring(0, userEnvVar.indexOf('=')).equals(sysVarName))
					{
						// if user var with same key defined, skip system var
						if (Tracer.isDebugEnabled())
						{
							Tracer.debug("# System variable " + sysVarName + " is overwritten by wizard definition. rejected system var value:" + systemEnv.get(sysVarName));
						}
						continue systemVarLoop;
					}
				}
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("add system var " + sysVarName + "=" + systemEnv.get(sysVarName));
				}
				processEnv.add(sysVarName + "=" + systemEnv.get(sysVarName));
			}
		}

        if (Tracer.isDebugEnabled())
        {
        	Tracer.debug("Executing process:");
        }

        // -- process starting besides inputStream handling
        ProcessBuilder processBuilder = new ProcessBuilder(commandArray);
        processBuilder.directory(workingDir);
        // Clearing the inherited environment means the process sees only processEnv; entries with
        // no '=' or with '=' in first position are dropped.
        processBuilder.environment().clear();
        for (String envVar : processEnv) {
            int eq = envVar.indexOf('=');
            if (eq > 0) {
                processBuilder.environment().put(envVar.substring(0, eq), envVar.substring(eq + 1));
            }
        }
        Process process = processBuilder.start();

        // stdout and stderr share one buffer, so their bytes may interleave in arrival order; with
        // neither option set, both streams are still drained but discarded.
        if(useOutputStream || useErrorStream){
            outputBufferStream = new ByteArrayOutputStream();
        }

        // -- create in and err stream handling thread
        InputStream inStr = process.getInputStream();
        InputStream errStr = process.getErrorStream();

        Monitor inM = new Monitor();
        Monitor errM = new Monitor();

        // The jobs are queued before stdin is written: a process that fills its stdout or stderr
        // pipe while this thread blocks on stdin would otherwise never finish. If fewer than two
        // workers are idle, two more are started so both jobs are taken at once.
        synchronized (pool)
        {
            pool.add(new Object[]{inStr, outputBufferStream, inM});
            pool.add(new Object[]{errStr, outputBufferStream, errM});
            if (freeThreads < 2)
                createNewThreads();
            pool.notifyAll();
        }

        // -- writing input stream
        if(useInputStream) {
            OutputStream os = process.getOutputStream();
            // If a {File} temp file exists, in was already consumed into it, so stdin is fed from
            // that file instead.
            if(filePath != null){
                in = new FileInputStream(filePath);
            }
            try {
                int bufferSize;
                try
                {
                    // Any value that does not parse as an integer falls back to 4096 bytes.
                    bufferSize = Integer.parseInt(moduleProperties.getProperty("InputStreamBufferSize", DEFAULT_INPUT_STREAM_BUFFER_SIZE));
                } catch (NumberFormatException nfe) {
                    Tracer.warn("InputStreamBufferSize not set to integer. Using default size!");
                    bufferSize = DEFAULT_INPUT_STREAM_BUFFER_SIZE;
                }
                byte[] buffer = new byte[bufferSize];
                int length;
                while((length = in.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                    // Yield execution to let other Threads finish their work
                    Thread.yield();
                }
                in.close();
                os.flush();
                os.close();
            } catch (IOException ex){
                Tracer.debug("Writing into std-in of the executed program failed. Maybe program already finished.");
                Tracer.log(ex);
            } finally {
                try {
                    os.close();
                } catch (Exception ex){
                    Tracer.error(ex);
                }
            }
        }

        process.waitFor();
        int exitValue = process.exitValue();

        // wait for thread to get inputstream of process
        synchronized(inM)
        {
            // The flag covers a worker that finished and notified before this thread began
            // waiting; without the check, wait() would block forever.
            if(!inM.isNotified())
                inM.wait();
        }
        synchronized(errM)
        {
            if(!errM.isNotified())
                errM.wait();
        }

        // ExpectedExitValue must parse as an integer. E.g. expected 0 and exit 2 gives
        // <ExitValue>2</ExitValue>, or a GotNotExpectedExitValue exception when ReturnExitValueXML
        // is false.
        if(expectedExitValue != null && !(expectedExitValue.isEmpty()) && Integer.parseInt(expectedExitValue) != exitValue){
            if(returnExitValueXML){
                exitStreamValue = ("<ExitValue>"+exitValue+"</ExitValue>").getBytes(ServerConfiguration.getServerEncoding());
            } else {
                Tracer.error(IBISUtilsHandler.getLangString("GotNotExpectedExitValue", String.valueOf(exitValue), expectedExitValue));
                throw new VelnonexException("GotNotExpectedExitValue", String.valueOf(exitValue), expectedExitValue);
            }
        } else if(useFileInArg){
            FileInputStream is = new FileInputStream(filePath);
            IBISPluginStreamUtils.readStream(is, outputStream);
            is.close();
        } else if(useOutputFileInArg){
            FileInputStream is = new FileInputStream(outputFilePath);
            IBISPluginStreamUtils.readStream(is, outputStream);
            is.close();
        }

        Tracer.log("Exit Value: " + exitValue);

        if(exitStreamValue != null){
            Tracer.debug("exitStreamValue" + new String(exitStreamValue));
            outputStream.write(exitStreamValue);
        } else if(outputBufferStream != null && !useFileInArg) {
            byte[] outputBufferStreamData = outputBufferStream.toByteArray();

            // With SystemEnvironmentToProcess explicitly "false" and a command containing ".bat",
            // the run fails with systemVariablesCheck instead of returning the buffer.
            if("false".equalsIgnoreCase(moduleProperties.getProperty("SystemEnvironmentToProcess")) && command.contains(".bat")){
                throw new VelnonexException("systemVariablesCheck");
            }

            Tracer.debug("outputBufferStreamData:" + new String(outputBufferStreamData));
            outputBufferStream.writeTo(outputStream);
        }

        // cleanup
        if(filePath != null)
            IBISFileHandler.deleteFile(filePath);

        if(scriptFilePath != null){
            IBISFileHandler.deleteFile(scriptFilePath.getAbsolutePath());
        }

        if(inputFilePath != null){
            IBISFileHandler.deleteFile(inputFilePath.getAbsolutePath());
        }

        if(outputFilePath != null){
            IBISFileHandler.deleteFile(outputFilePath.getAbsolutePath());
        }
    }

    /**
     * Returns the text between the token and the next closing brace, or "" when the token is
     * absent or the pattern fails to compile. Repeated tokens must agree: "{File.xml} {File.xml}"
     * gives ".xml", while "{File.xml} {File.txt}" throws MoreThenOneToken.
     */
    private String getFileExtension(String param, String token) throws VelnonexException {
        String pattern = token + "([^}]*)}";
        Vector resultV = null;

        try {
            resultV = IBISRegExp.matchAllResult(pattern, param);
        } catch (MalformedPatternException e) {
            Tracer.error("", e);
        }

        if(null != resultV) {
            switch(resultV.size()) {
                case 0:
                    return "";
                case 1:
                    return (String) ((Vector) resultV.get(0)).get(1);
                default:
                    Iterator it = resultV.iterator();
                    String fileExtension = (String) ((Vector) resultV.get(0)).get(1);
                    while(it.hasNext()) {
                        if(!fileExtension.equals(((Vector) it.next()).get(1))) {
                            throw new VelnonexException("MoreThenOneToken");
                        }
                    }
                    return fileExtension;
            }
        } else {
            return "";
        }
    }


    /**
     * Pool worker that takes a job, copies its source to the target (or reads and discards it when
     * the target is null) and then, in finally, marks and notifies the job's Monitor, so the
     * waiting runCommand resumes even if copying fails. The fields hold the current job and are
     * used only by this thread.
     */
    class OutputThread extends Thread
    {
        InputStream is;
        OutputStream os;
        Monitor m;

        @Override
        public void run()
        {
            Tracer.debug("run:");
            while(!isEnd && !IBISController.shutdownInProgress())
            {
                synchronized (pool)
                {
                    while(pool.isEmpty())
                        try
                        {
                            // The thread counts as idle only while it waits, which is the count
                            // runCommand reads to decide whether to start new workers; an
                            // interrupt without isEnd resumes the wait.
                            if(!isEnd)
                            {
                                freeThreads++;
                                pool.wait();
                                freeThreads--;
                            } else {
                                Tracer.debug("run: OutputThread finished, thread  = " + getName());
                                return;
                            }
                        } catch (InterruptedException e)
                        {
                            Tracer.debug("run: interrupt");
                            if(isEnd)
                            {
                                Tracer.debug("run: interrupt, OutputThread finished, thread  = " + getName());
                                return;
                            }
                        }
                    // A job is removed under the pool lock, so each job goes to exactly one
                    // worker, while copying runs outside the lock so other workers can take jobs
                    // meanwhile.
                    Object o[] = (Object[])pool.removeFirst();
                    is = (InputStream)o[0];
                    if(o[1] != null)
                        os = (OutputStream)o[1];
                    else
                        os = null;
                    m = (Monitor)o[2];
                }

                try
                {
                    if(os != null){
                        IBISPluginStreamUtils.readStream(is, os);
                    } else {
                        byte buffer[] = new byte[4096];
                        while(is.read(buffer) != -1);
                        is.close();
                    }
                } catch (IOException ex)
                {
                    String errMsg = "error reading or writing stream from process stdout or stderr: ";
                    Tracer.error(errMsg + ex.getMessage());
                } finally
                {
                    synchronized (m)
                    {
                        m.setNotified();
                        m.notify();
                    }
                }
            }
        }
    }

    /**
     * One-shot completion flag for a single stream job, set and read only while holding the
     * Monitor's own lock, so a waiter can skip wait() when the worker has already finished.
     */
    static class Monitor
    {
        boolean notified;

        public void setNotified()
        {
            notified = true;
        }

        public boolean isNotified()
        {
            return notified;
        }

    }


}
