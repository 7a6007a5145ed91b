package com.velnonex.ibis.server.messages;

import com.hierynomus.smbj.share.File;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.repository.RepositoryFileSystem;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFile;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;

/**
 * VFS based message store implementation
 */
public class ISMessageHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ISMessageHandler.class);

	private final RepositoryFileSystem fileSystem;

	public ISMessageHandler(IBISWorkspaceHandler workspaceHandler) {
		this.fileSystem = new RepositoryFileSystem(workspaceHandler);
	}

	/**
	 * Sends the given message to the registered recipient
	 * 
	 * @param message Message
	 * @throws VelnonexException in case of an error
	 */
	public void sendMessage(ISMessage message) throws VelnonexException {
		Tracer.debug("send message to " + message.getRecipient());
		// The date is set once before saving, so every copy written to the members of a group
		// carries the same send time.
		message.setDate(new Date());

		saveMessage(message);

		// The event is published only after saveMessage succeeds. Its target is the recipient as
		// given, which may be a group name.
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(
		    new EventData("ISMessageEvent", "ObjectCreation", message.getMessageID(), "-1", message.getRecipient(),
		        null, ClientUID.undefinedClientUID()));
	}

	/**
	 * for internal message modification (update read status)
	 * 
	 * @param user
	 * @param message
	 * @throws VelnonexException
	 */
	public void modifyMessage(String user, ISMessage message) throws VelnonexException {
		// Both names become single path elements, so separators and "." or ".." are rejected
		// before any path is built.
		checkPathSegment(user, "user");
		checkPathSegment(message.getMessageID(), "messageID");
		// file must always exist
		VFSFile file = fileSystem.createFile("/Root/" + user + "/.messages/" + message.getMessageID());
		if (!file.isFile()) {
			throw new VelnonexException("ISMessageNotFound");
		}
		// Only the copy of the user passed in is rewritten, so a group message keeps the status of
		// the other members' copies.
		try {
			message.writeTo(file.getOutputStream());
		} catch (Exception ex) {
			Tracer.error("error saving instant message", ex);
			throw new VelnonexException("error saving instant message", ex);
		}
	}

	/**
	 * Reads the complete message from the repository and marks it as "fetched"
	 * 
	 * @param user
	 * @param messageID
	 * @return message
	 * @throws VelnonexException in case of an error
	 */
	public ISMessage getMessage(String user, String messageID) throws VelnonexException {
		Tracer.debug("getMessage " + messageID);
		// Null is rejected explicitly because checkPathSegment lets null through.
		if (messageID == null) {
			throw new IllegalArgumentException("messageID must not be null");
		}
		checkPathSegment(user, "user");
		checkPathSegment(messageID, "messageID");
		VFSFile file = fileSystem.createFile(
		    "/Root/" + user + "/.messages/" + messageID);

		if (!file.isFile()) {
			throw new VelnonexException("ISMessageNotFound");
		}

		try {
			Document doc;
			// A Samba file is read through an opened handle that try-with-resources closes. Other
			// VFS files are read through getInputStream.
			if (file instanceof SambaFile) {
				try (File smbFile = ((SambaFile) file).openFile(null)) {
					doc = XmlUtil.getDocument(smbFile.getInputStream());
				}
			} else {
				doc = XmlUtil.getDocument(file.getInputStream());
			}
			Tracer.debug("Found message.");

			MapProperty map = (MapProperty) PropertyHelper.fromElement(doc.getRootElement());
			ISMessage isMsg = new ISMessage(map);

			// check if the message was already fetched
			if (!ISMessage.STATUS_FETCHED.equals(isMsg.getStatus())) {
				// mark as fetched
				isMsg.setStatus(ISMessage.STATUS_FETCHED);
				// After this save the status reads as fetched, so the modification event fires
				// only on the first read.
				modifyMessage(user, isMsg);
				ServerComponentRegistry.getInstance().getEventManager().publishEvent(
				    new EventData("ISMessageEvent", "ObjectModification", isMsg.getMessageID(), "-1", isMsg.getRecipient(),
				        null, ClientUID.undefinedClientUID()));

			}

			return isMsg;
		} catch (Exception ex) {
			// Any failure here, whether reading, parsing, the cast or modifyMessage, is reported
			// as ISMessageNotFound.
			throw new VelnonexException("ISMessageNotFound", ex);
		}
	}

	public List<ISMessage> getMessageIndex(String user) throws VelnonexException {
		checkPathSegment(user, "user");
		VFSFile messageDir = fileSystem.createFile("/Root/" + user + "/.messages/");
		List<VFSFile> msgs = messageDir.listFiles(VFSFileFilter.FILE_FILTER);

		// A missing directory or an empty listing gives an empty list, not an error.
		if (msgs == null || msgs.isEmpty()) {
			Tracer.debug("Directory listing results in null.");
			return new ArrayList<ISMessage>();
		}

		Tracer.debug("Found messages " + msgs.size());
		List<ISMessage> list = new ArrayList<ISMessage>(msgs.size());

		for (VFSFile msgFile : msgs) {
			try {
				Document doc;
				if (msgFile instanceof SambaFile) {
					try (File smbFile = ((SambaFile) msgFile).openFile(null)) {
						doc = XmlUtil.getDocument(smbFile.getInputStream());
					}
				} else {
					doc = XmlUtil.getDocument(msgFile.getInputStream());
				}

				MapProperty map = (MapProperty) PropertyHelper.fromElement(doc.getRootElement());
				ISMessage isMsg = new ISMessage(map);

				// check if the message is new
				if (!(ISMessage.STATUS_FETCHED.equals(isMsg.getStatus()) || ISMessage.STATUS_LISTED.equals(isMsg
				    .getStatus()))) {
					// mark as listed
					isMsg.setStatus(ISMessage.STATUS_LISTED);
					// Only messages that are neither fetched nor listed are rewritten, so listing
					// never moves a fetched message back to listed.
					modifyMessage(user, isMsg);
				}

				list.add(isMsg);
			} catch (Throwable ex) {
				// An unreadable or malformed file is logged and skipped, so it does not hide the
				// remaining messages.
				Tracer.error("Error during reading of file: " + msgFile.getAbsolutePath(), ex);
			}

		}

		// sort messages by date
		Collections.sort(list, new MessageDateComparator());

		return list;
	}

	public void deleteMessage(String user, String messageID) throws VelnonexException {
		if (messageID == null) {
			throw new IllegalArgumentException("messageID must not be null");
		}
		checkPathSegment(user, "user");
		checkPathSegment(messageID, "messageID");

		VFSFile file = fileSystem
		    .createFile("/Root/" + user + "/.messages/" + messageID);

		// A file that is already gone returns silently, and no deletion event is published.
		if (!file.isFile()) {
			// already deleted
			return;
		}

		file.delete();

		ServerComponentRegistry.getInstance().getEventManager().publishEvent(
		    new EventData("ISMessageEvent", "ObjectDeletion", messageID, "-1", user, null,
		        ClientUID.undefinedClientUID()));
	}

	/**
	 * Saves an message
	 * 
	 * @param message Message
	 * @throws VelnonexException in case of an error
	 */
	private void saveMessage(ISMessage message) throws VelnonexException {
		try {
			// If the recipient names a group, one copy is written per member, all with the same
			// message ID. Otherwise the recipient is resolved as a single user.
			IBISUserEntity userEntity = fileSystem.getWorkspaceHandler().getUserEngine().getUserGroup(
					message.getRecipient());
			if (userEntity != null) {
				// send message to all members in a group
				Tracer.debug("send to all users of the group.");
				List<IBISUserEntity> users = fileSystem.getWorkspaceHandler().getUserEngine().getUsersByGroup(userEntity);
				for (IBISUserEntity user : users) {
					writeMessageToRepositoryFile(message, user);
				}
			}else {
				userEntity = fileSystem.getWorkspaceHandler().getUserEngine().getUserWithCheck(message.getRecipient());
				writeMessageToRepositoryFile(message, userEntity);
			}
		}catch(VelnonexException ex) {
			// An VelnonexException passes through unchanged. Any other exception is logged and
			// wrapped.
			throw ex;
		} catch (Exception ex) {
			Tracer.error("error saving instant message", ex);
			throw new VelnonexException("error saving instant message", ex);
		}
	}

	/**
	 * writes a message to the .messages root user directory as file
	 * 
	 * @param message
	 * @param user
	 * @throws VFSException
	 * @throws IOException
	 */
	private void writeMessageToRepositoryFile(ISMessage message, IBISUserEntity user) throws VFSException, IOException  {
		// Group members come from the user engine, not from the caller, so their names are checked
		// here before becoming path elements.
		checkPathSegment(user.getUserName(), "user");
		checkPathSegment(message.getMessageID(), "messageID");
		// file for this message
		VFSFile file = fileSystem.createFile(
				"/Root/" + user.getUserName() + "/.messages/" + message.getMessageID());
		// .messages directory must exist
		if (!file.getParent().isDirectory())
			file.getParent().mkdirs();

		// writeTo closes the output stream when it finishes.
		message.writeTo(file.getOutputStream());
	}

	/**
	 * Ensures that a name used as a single path element does not leave its folder.
	 */
	private static void checkPathSegment(String name, String what) {
		// Null passes unchanged. Only exactly "." or "..", or names containing a separator, are
		// rejected; a name like "a..b" is allowed.
		if (name != null && (".".equals(name) || "..".equals(name) || name.indexOf('/') >= 0
				|| name.indexOf('\\') >= 0)) {
			throw new IllegalArgumentException("invalid " + what + ": " + name);
		}
	}

	/**
	 * Orders messages by date, messages without date first.
	 */
	static class MessageDateComparator implements Comparator<ISMessage> {

		@Override
		public int compare(ISMessage msg1, ISMessage msg2) {
			Date date1 = msg1.getDate();
			Date date2 = msg2.getDate();

			// Messages without a date sort first. Equal keys return 0, and Collections.sort is
			// stable, so ties keep their listing order.
			if (date1 == null) {
				if (date2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else if (date2 == null) {
				return 1;
			}
			// The comparison uses explicit tests instead of subtracting the millisecond values, so
			// a large gap cannot overflow int.
			if (date1.getTime() > date2.getTime()) {
				return 1;
			} else if (date1.getTime() < date2.getTime()) {
				return -1;
			} else {
				return 0;
			}

		}

	}

}
