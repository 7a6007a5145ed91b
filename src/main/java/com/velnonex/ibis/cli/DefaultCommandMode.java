/*
 * Default "CLI" command mode. At construction it reads the server version once and registers only
 * the commands that version supports, then builds a tab completer from the registered names. The
 * version tiers are cumulative, so a server that passes a higher threshold also gets every command
 * from the lower tiers. Commands are stored by name, so a later command with the same name
 * replaces an earlier one. Callers get a read-only view of the command map, but the history list
 * is handed out as is and can be modified.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.cli.cmds.BlockingQueueSizeCommand;
import com.velnonex.ibis.cli.cmds.CacheCommand;
import com.velnonex.ibis.cli.cmds.CreateCommand;
import com.velnonex.ibis.cli.cmds.DateCommand;
import com.velnonex.ibis.cli.cmds.DebugCommand;
import com.velnonex.ibis.cli.cmds.DeleteCommand;
import com.velnonex.ibis.cli.cmds.DeployCommand;
import com.velnonex.ibis.cli.cmds.ExportCommand;
import com.velnonex.ibis.cli.cmds.FingerCommand;
import com.velnonex.ibis.cli.cmds.FreeCommand;
import com.velnonex.ibis.cli.cmds.ImportCommand;
import com.velnonex.ibis.cli.cmds.KillCommand;
import com.velnonex.ibis.cli.cmds.LibraryCommand;
import com.velnonex.ibis.cli.cmds.LicenseCommand;
import com.velnonex.ibis.cli.cmds.LlsCommand;
import com.velnonex.ibis.cli.cmds.MaintenanceCommand;
import com.velnonex.ibis.cli.cmds.MidnightTaskCommand;
import com.velnonex.ibis.cli.cmds.MsgDeleteCommand;
import com.velnonex.ibis.cli.cmds.MsgListCommand;
import com.velnonex.ibis.cli.cmds.MsgReadCommand;
import com.velnonex.ibis.cli.cmds.MsgSendCommand;
import com.velnonex.ibis.cli.cmds.PSCommand;
import com.velnonex.ibis.cli.cmds.PasswdCommand;
import com.velnonex.ibis.cli.cmds.PluginCommand;
import com.velnonex.ibis.cli.cmds.PrivilegedWorkflowsCommand;
import com.velnonex.ibis.cli.cmds.ProcessDeleteCommand;
import com.velnonex.ibis.cli.cmds.ProcessErrorStartCommand;
import com.velnonex.ibis.cli.cmds.RenameCommand;
import com.velnonex.ibis.cli.cmds.TagCommand;
import com.velnonex.ibis.cli.cmds.ThreadsCommand;
import com.velnonex.ibis.cli.cmds.TraceCommand;
import com.velnonex.ibis.cli.cmds.UnameCommand;
import com.velnonex.ibis.cli.cmds.UptimeCommand;
import com.velnonex.ibis.cli.cmds.UserCommand;
import com.velnonex.ibis.cli.cmds.WhoCommand;
import com.velnonex.ibis.cli.cmds.dberrorhandling.DbConnectionToleranceCommand;
import com.velnonex.ibis.cli.cmds.migration.ValidateBackupCommand;
import com.velnonex.ibis.cli.cmds.process.ProcessCommand;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;

public class DefaultCommandMode implements CommandMode {

	protected Map<String, Command> commands = new HashMap<String, Command>();
	protected List history = new ArrayList();
	protected Completer completor;

	public DefaultCommandMode() {
		// Commands must be registered before the completer is built, because the completer is made
		// from a snapshot of the names; commands added later through addCommand are not offered
		// for completion.
		addCommands();
		configureLineCompletor();
	}

	private void addCommands() {

		final IBISVersion serverVersion = ServerConfiguration.getServerVersion();

		// Example: a server that compares at or above 5.0 but below 5.2 passes the first three
		// checks and gets 4 + 2 + 8 = 14 commands.
		if (isOrIsNewerThan(serverVersion, "4.0.1")) {
			addCommand(new UnameCommand());
			addCommand(new LlsCommand());
			addCommand(new PSCommand());
			addCommand(new DebugCommand());
		}

		if (isOrIsNewerThan(serverVersion, "4.1")) {
			addCommand(new DateCommand());
			addCommand(new WhoCommand());
		}

		if (isOrIsNewerThan(serverVersion, "5.0")) {
			addCommand(new FreeCommand());
			addCommand(new UptimeCommand());
			addCommand(new MsgListCommand());
			addCommand(new MsgReadCommand());
			addCommand(new MsgDeleteCommand());
			addCommand(new MsgSendCommand());
			addCommand(new FingerCommand());
			addCommand(new MaintenanceCommand());
		}

		if (isOrIsNewerThan(serverVersion, "5.2")) {
			addCommand(new ExportCommand());
			addCommand(new ImportCommand());
			addCommand(new TagCommand());
			addCommand(new DeployCommand());
			addCommand(new DeleteCommand());
			addCommand(new RenameCommand());
			addCommand(new LicenseCommand());
			addCommand(new ValidateBackupCommand());
		}

		// IBISVersion decides how the "dev-7.0" threshold orders against released versions.
		if (isOrIsNewerThan(serverVersion, "dev-7.0")) {
			addCommand(new CacheCommand());
			addCommand(new CreateCommand());
			addCommand(new TraceCommand());
			addCommand(new KillCommand());
			addCommand(new LibraryCommand());
			addCommand(new PluginCommand());
			addCommand(new PasswdCommand());
			addCommand(new UserCommand());
			addCommand(new ProcessCommand());
			addCommand(new PrivilegedWorkflowsCommand());
			addCommand(new ThreadsCommand());
			addCommand(new DbConnectionToleranceCommand());
			addCommand(new ProcessDeleteCommand());
			addCommand(new MidnightTaskCommand());
			addCommand(new BlockingQueueSizeCommand());
			addCommand(new ProcessErrorStartCommand());
		}
	}

	private void configureLineCompletor() {
		// The array is a snapshot of the names registered so far.
		this.completor = new StringsCompleter(this.commands.keySet().toArray(new String[commands.size()]));
	}

	private boolean isOrIsNewerThan(final IBISVersion serverVersion, final String version) {
		// compareTo >= 0 includes equality, so a server exactly at the threshold qualifies.
		return serverVersion.compareTo(IBISVersion.valueOf(version)) >= 0;
	}

	protected void addCommand(Command c) {
		// Keyed by getName, so a duplicate name silently overwrites the earlier command.
		this.commands.put(c.getName(), c);
	}

	public String getName() {
		return "CLI";
	}

	@Override
	public Map<String, Command> getCommandMap() {
		// The view is not a copy, so later changes made through addCommand still show through it.
		return Collections.unmodifiableMap(this.commands);
	}

	public List getHistory() {
		// Returns the live list, so callers append to it directly.
		return this.history;
	}

	public Completer getCompletor() {
		return this.completor;
	}

}
