/*
 * Sends a runtime-data archive file to the runtime-data service for import. validate() must run
 * first to store the single path argument and to refuse options. execute() works in two phases.
 * First it reads the operation id from the archive through BackupFileInformation, so that both the
 * success and the failure message can quote it. Then it opens the file as a stream and passes the
 * path and the stream to the client's importArchive.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.client.RuntimeDataSoapClient;
import com.velnonex.ibis.server.backup.BackupFileInformation;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

public class ProcessImportOperation extends AbstractProcessOperation
{

  protected static final String OPERATION_NAME = "import";
  
	protected static final String ARGUMENT_FILENAME = "filepath";
	
	private final String[] operationArgs;
	private final CommandLine line;
	/**
	 * Assigned only in validate(); execute() relies on it being set there.
	 */
	private String filePath;

	public ProcessImportOperation(String[] operationArgs, CommandLine line)
	{
		this.operationArgs = operationArgs;
		this.line = line;
	}

	@Override
	public CommandResult execute(Session session)
	{
		String operationId;
		
		// Any exception in this first phase, including an unreadable file, returns a plain error
		// result, because no operation id is known yet.
		try 
		{
			File archiveFile = new File(filePath);
			if(!archiveFile.canRead())
			{
				throw new VelnonexException("RuntimeDataImportErrorFileNotFound");
			}
			BackupFileInformation backupInfo = new BackupFileInformation(archiveFile);
			operationId = backupInfo.getOperationId();
		} 
		catch(Exception e)
		{
			return new CommandResult(e);
		}
		
		// From here on the operation id is known, so errors are wrapped in a message that carries
		// it.
		try
		{
			RuntimeDataSoapClient client = getRuntimeDataClient(session);
			FileInputStream archiveStream = new FileInputStream(filePath);
			client.importArchive(filePath, archiveStream);
			return getSuccessResult(operationId);
		}
		catch(VelnonexException | IOException e)
		{
			return getErrorResult(operationId, e);
		}
	}

	/**
	 * Keeps the original exception as the cause of the new VelnonexException, so its details stay
	 * available behind the id message.
	 */
	private CommandResult getErrorResult(String operationId, Exception exception)
	{
		final String errorMessage = "Import failed! Use this operation id for further steps (e.g. reverting or deleting exported processes): " + operationId;
		VelnonexException wrappedException = new VelnonexException(errorMessage, exception);
		return new CommandResult(wrappedException);
	}

	private CommandResult getSuccessResult(String operationId)
	{
		final String successMessage = "Import successful! Use this operation id for further steps (e.g. deleting exported processes): " + operationId;
		return new CommandResult("OK", successMessage);
	}

	public static SortedOptions getOptions()
	{
		return new SortedOptions();
	}

	public static String getUsage()
	{
		return OPERATION_NAME + " " + ARGUMENT_FILENAME;
	}

	@Override
	public void validate() throws VelnonexException, WrongUsageException
	{
		if(operationArgs.length==0)
		{
			throw new WrongUsageException("cli.common.argument.missing", getUsage());
		}
		
		if(operationArgs.length > 1)
		{
			throw new WrongUsageException("cli.common.argument.unknown", getUsage());
		}
		
		// Trimmed before the blank check, so an argument of only spaces is reported as missing.
		filePath = operationArgs[0].trim();
		
		if(StringUtils.isBlank(filePath))
		{
			throw new WrongUsageException("cli.common.argument.missing", getUsage());
		}
		// Any option on the command line is refused, and the message names the long name of the
		// first one.
		if(line.getOptions().length != 0)
		{
			throw new VelnonexException("cli.common.option.invalid", line.getOptions()[0].getLongOpt());
		}
	}

}
