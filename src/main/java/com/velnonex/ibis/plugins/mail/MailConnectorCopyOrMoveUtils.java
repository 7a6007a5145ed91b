/*
 * Helpers for IMAP copy or move of messages through JavaMail. invokeOrCreateTargetFolder resolves
 * a destination folder from a Store and creates it when absent.
 * copyOrMoveInvokedMessagesInDifferentFolder then copies one message there, opening and closing
 * only the folders it had to open itself.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.utils.IBISTracer;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

public class MailConnectorCopyOrMoveUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MailConnectorCopyOrMoveUtils.class);

	public static void copyOrMoveInvokedMessagesInDifferentFolder(Message message, Folder destinationFolder) throws MessagingException {

		Tracer.debugf("Entering in copyOrMoveInvokedMessagesInDifferentFolder method :---> ");

		// These flags record which folders this method opened, so the finally block closes only
		// those and leaves folders opened by the caller open.
		boolean sourceFolderOpened = false;
		boolean destinationFolderOpened = false;
		final Folder sourceFolder = message.getFolder();
		try {
			if (!sourceFolder.isOpen()) {
				sourceFolder.open(Folder.READ_ONLY);
				Tracer.debugf("Source folder in copyOrMoveInvokedMessagesInDifferentFolder is :--->  " + sourceFolder);
				sourceFolderOpened = true;

			}
			if (!destinationFolder.isOpen()) {
				destinationFolder.open(Folder.READ_WRITE);
				Tracer.debugf("Destination folder in copyOrMoveInvokedMessagesInDifferentFolder is :--->  " + destinationFolder);
				destinationFolderOpened = true;
			}
			try{
				// Only a copy is made; nothing here deletes or flags the source message. If the
				// copy throws, the message is appended to the destination instead, and an
				// exception from that append propagates.
				sourceFolder.copyMessages(new Message[] {message} , destinationFolder);
			}catch (MessagingException e){
				// fall back to appending the message when the server-side copy fails
				destinationFolder.appendMessages(new Message[] {message});
				Tracer.error("Caught Messaging Exception :---> " + e.getMessage());
			}
		} finally {
			if (sourceFolderOpened) {
				// close(true) expunges messages marked deleted in that folder while closing.
				sourceFolder.close(true);
			}
			if (destinationFolderOpened) {
				destinationFolder.close(true);
			}
		}
		Tracer.debugf("Exiting from copyOrMoveInvokedMessagesInDifferentFolder method :---> ");
	}


	public static Folder invokeOrCreateTargetFolder(String destinationFolderName , String sourceFolderName , Store sourceFolderStoreInfo) throws Exception {

		Tracer.debugf("Entering in invokeOrCreateTargetFolder method :--->  ");
		if(sourceFolderStoreInfo == null){
			throw new Exception("IMAP store cannot be null :--->");
		}
		Folder destinationFolder = null;
		try {
			// A null destination name falls back to the source folder name; an existing folder is
			// returned as is, otherwise it is created to hold messages.
			if(destinationFolderName == null){
				destinationFolderName = sourceFolderName;
			}
			destinationFolder = sourceFolderStoreInfo.getFolder(destinationFolderName);
			Tracer.debugf("Destination folder inside invokeOrCreateTargetFolder is :--->  " + destinationFolder);
			if(destinationFolder.exists()){
				Tracer.debug(destinationFolder + " is already existing in mail server");
				//in this case, we shouldn't do anything
				return destinationFolder;
			}
			destinationFolder.create(Folder.HOLDS_MESSAGES);
		} catch (Exception exc) {
			// Any failure, including one from exists or create, is rethrown wrapped with the
			// folder name.
			throw new Exception("Imap Client has failed to get a Folder:---> " + destinationFolderName, exc);
		}
		Tracer.debugf("Successfully got the destination folder :--->  " + destinationFolder);
		return destinationFolder;

	}
}
