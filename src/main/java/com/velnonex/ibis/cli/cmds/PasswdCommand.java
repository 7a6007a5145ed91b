package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.PasswordReader;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Command "passwd": changes a password either interactively with hidden input, or from the
 * --password / --encryptedPassword options, which only root may use.
 */
public class PasswdCommand implements Command {

	public static final String ATTR_ENCRYPTED_PASSWORD = "encryptedPassword";
	public static final String ATTR_PLAIN_PASSWORD = "password";
	
	
	private PasswordReader passwordReader;
	
	/**
	 * An IOException from creating the reader becomes unchecked, so an instance never exists
	 * without a reader.
	 */
	public PasswdCommand() {
		try {
			this.passwordReader = new PasswordReader ();
		} catch (IOException e) {
			throw new RuntimeException ("Could not initialize password reader.", e);
		}
	}
	
	/**
	 * Lets the caller choose the stream that prompts read from instead of the default reader
	 * input.
	 */
	protected PasswdCommand (InputStream inputStream) {
        try {
            this.passwordReader = new PasswordReader (inputStream);
        } catch (IOException e) {
            throw new RuntimeException ("Could not initialize password reader.", e);
        }
    }
	
	@Override
	public String getName() {
		return "passwd";
	}

	@Override
	public String getUsage() {
		return "[--password newPassword | --encryptedPassword newEncryptedPassword] [username]";
	}

	@Override
	public String getDescription() {
		return "Changes passwords for Process Engine Users. Type passwd only for interactive mode with hidden input. "
                + "Example for non-interactive:\n"
                + "passwd --password test123 OR\n"
		        +"passwd --encryptedPassword AES-pENCUrNdjN9772dzxXbSbg== Username";
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.cli.Command#getOptions()
	 */
	@Override
	public Options getOptions () {
		Options opts = new Options();
		opts.addOption("e", ATTR_ENCRYPTED_PASSWORD, true, "new password as encrypted string");
		opts.addOption("p", ATTR_PLAIN_PASSWORD, true, "new password as plain text");
		return opts;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.cli.Command#execute(com.velnonex.ibis.cli.Session, org.apache.commons.cli.CommandLine)
	 */
	@Override
	public CommandResult execute (Session session, CommandLine line) {
		try{
			// Conflicting options are rejected before any user lookup or prompt happens.
			checkOptions(line);
			// The target user is resolved before the mode is chosen, so a non-root caller naming
			// another user fails here even in interactive mode.
			String user = getUserForPasswordChange(session, line);
            if (isInteractiveMode(line)) {
                return changePasswordInInteractiveMode (session, user);
            } else if (isRootUser(session)) {
                return changePasswordInNonInteractiveMode(session, line, user);
            } else {
                return new CommandResult("ERROR", "Non interactive mode can only be used by root.");
            }
		} catch (IOException e) {
			return new CommandResult("ERROR", e.getMessage());
		} catch (VelnonexException e) {
			return new CommandResult("ERROR", e.getFormattedMessageForLog());
		}
	}

	private void checkOptions(CommandLine line) throws VelnonexException {
		if (line.hasOption(ATTR_ENCRYPTED_PASSWORD) && line.hasOption(ATTR_PLAIN_PASSWORD)) {
			throw new VelnonexException("You can use either --encryptedPassword or --password but not both at the same time.");
		}
	}

	private boolean isRootUser(Session session) {
		return "root".equals(session.getUser());
	}

    /**
     * Interactive means neither password option is given; a username argument does not affect the
     * mode.
     */
    private boolean isInteractiveMode (CommandLine line) {
        return !line.hasOption(ATTR_ENCRYPTED_PASSWORD) && !line.hasOption(ATTR_PLAIN_PASSWORD);
    }

	/**
	 * The first positional argument is the target and any further ones are ignored. Naming
	 * yourself skips the root check. With no argument the caller is the target.
	 */
	private String getUserForPasswordChange(Session session, CommandLine line) throws VelnonexException {
		
		if(!line.getArgList().isEmpty()){
			String user = line.getArgList().get(0);
			if(!session.getUser().equals(user)){
				if(!isRootUser(session)){
					throw new VelnonexException("Only root can do this.");
				}
			}
			
			return user;
		}else{
			return session.getUser();
		}
	}

	private CommandResult changePasswordInNonInteractiveMode(Session session, CommandLine line, String user) throws VelnonexException {
		
		// No old password is passed here, so changePassword always takes the other-user path, even
		// when root changes its own password.
		if(line.hasOption(ATTR_ENCRYPTED_PASSWORD)){
			return changePassword(user, null, line.getOptionValue(ATTR_ENCRYPTED_PASSWORD), true, session);
		}else{
			return changePassword(user, null, line.getOptionValue(ATTR_PLAIN_PASSWORD), false, session);
		}
		
		
	}
	
	/**
	 * <p>Asks for confirmation, reads the passwords with hidden input and changes the password of the given user.</p>
	 * @param session - session of the current user
	 * @param user - ID of the user whose password is changed
	 * @throws VelnonexException 
	 * @throws IOException 
	 */
	protected CommandResult changePasswordInInteractiveMode (Session session, String user) throws IOException, VelnonexException {

		// Only "n" or "N" cancels; any other answer goes on with the change.
		String abort = passwordReader.readConfirmationResponse("Do you want to change password [y/n]: ");
		if(abort.equalsIgnoreCase("n")){
			return new CommandResult("OK","Password changes has been cancelled for user "+user+".");
		}else{
			String oldPasswd = null;		
			
			// Root is never asked for its current password. The null old password then selects the
			// other-user call in changePassword.
			if(!isRootUser(session)){
				oldPasswd = passwordReader.readMaskedPasswordFromPrompt("Enter your current password: ");
			}
			
			String newPasswd = passwordReader.readMaskedPasswordFromPromptTwice("Enter new password: ","Confirm new password: ");
			
			return changePassword(user, oldPasswd, newPasswd, false, session);
			
		}
		
	}

	/**
	 * <p>Changes the password of the given user, deciphering the new password first if it is encrypted.</p>
	 * @param username - user whose password is changed
	 * @param oldPasswd - current password, or null to change it as another user
	 * @param newPasswd - new password, plain or encrypted
	 * @param encryptedPasswd - whether the new password is encrypted
	 * @param session - session of the current user
	 * @return the result of the command
	 * @throws VelnonexException 
	 */
	protected CommandResult changePassword(String username, String oldPasswd, String newPasswd, boolean encryptedPasswd, Session session) throws VelnonexException {
		
		String newPassword;
		
		if(encryptedPasswd){
			// Deciphering happens first, so the empty check below applies to the deciphered text.
			newPassword = PropertyHelper.decipherPassword(newPasswd);
		}else{
			newPassword = newPasswd;
		}
		
		if(newPassword.isEmpty()){
			throw new VelnonexException("Password cannot be empty");
		}
		
        if(oldPasswd != null){
        	// The new password is sent twice, as the new value and as its confirmation.
        	session.getIBISClient().setNewPassword(username, oldPasswd, newPassword, newPassword);
        }else{
        	// The session user goes along as the acting user; no old password is checked on this
        	// path.
        	session.getIBISClient().setNewPasswordForOtherUser(session.getUser(), username, newPassword);
        }
		
		// Runs only after the server call succeeded. If the caller changed its own password, the
		// session logs in again so later calls use the new password.
		renewClientSessionIfNeeded (session, username, newPassword);
		return new CommandResult("OK", "Password changed successfully for user "+username+".");
	}
	
	/**
	 * <p>Renews the session of a connected CLI client if the password of the user logged in was changed.</p> 
	 * @throws VelnonexException 
	 */
	private void renewClientSessionIfNeeded(Session session, String nameOfChangedUser, String newPassword) throws VelnonexException {
		if (nameOfChangedUser.equals (session.getUser())){
			session.getIBISClient().loginUser(session.getUser(), newPassword);
		}
	}
}
