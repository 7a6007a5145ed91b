/*
 * Wraps the X.400 message-store API for a connector: it opens and closes a session, submits a
 * message built from an X400SEMSMessage, lists stored messages, fetches one and converts its
 * envelope, recipients and body parts into the connector's own part objects, deletes it, and sends
 * a receipt notification. Callers call logOn first, pass the returned Session to sendMessage,
 * getMessageList and fetchMessage, and finish with logOff. Every native call returns an int status
 * where 0 means success; many non-zero statuses become an X400SEException, while optional
 * attributes are only traced and left unset. Fetching runs fetchMessage, convertReceivedMessage,
 * then convertEnvelop and readBodyParts, and from there readBodyPart and convertBodyPart or
 * convertMessageBody, which recurses through convertMessageParts for nested messages.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.plugins.datastreammodifier.SearchAndReplaceInputStream;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.isode.x400api.BodyPart;
import com.isode.x400api.MSListResult;
import com.isode.x400api.MSMessage;
import com.isode.x400api.Message;
import com.isode.x400api.Recip;
import com.isode.x400api.Session;
import com.isode.x400api.X400;
import com.isode.x400api.X400ms;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class X400SEMSUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEMSUtils.class);

	/**
	 * Byte sequences removed from raw general-text body parts in convertBodyPart, each with an
	 * empty replacement. The static initializer fills the list once, and the sequences are applied
	 * in list order.
	 */
	private static List<byte[]> ESCAPE_SEQUENCES = new ArrayList<byte[]>();
	static {
		ESCAPE_SEQUENCES.add(new byte[] { 0x1B, 0x28, 0x42, 0x0F });
		ESCAPE_SEQUENCES.add(new byte[] { 0x1B, 0x2D, 0x41 });
		ESCAPE_SEQUENCES.add(new byte[] { 0x1B, 0x7E });
	}

	/**
	 * Creates a store message and adds, in this order, the optional P2 flag, a generated IPM
	 * identifier, the originator, every recipient, the subject, the body parts and the part count,
	 * then submits it. The return value is the status of reading back the message identifier after
	 * submission, not the status of the send.
	 */
	public static int sendMessage(
			Session session,
			X400SEMSMessage message,
			String orAddress
	) throws X400SEException{
		Tracer.debug("Init message");
		MSMessage msmessage = new MSMessage();
		// type 1: message
		int status =
			X400ms.x400_ms_msgnew(
					session,
					1,
					msmessage
			);

		if (status != 0) { throw new X400SEException(
				"X400SEConnectorMessageCreateFailed",
				status
		); }

		// Checked only after x400_ms_msgnew has run, so an empty recipient list still creates a
		// message object before failing.
		if (message.getRecipients().isEmpty())
			throw new X400SEException(
				"X400SEConnectorMissingRecipient"
			);	

		//force P2 sending
		if("P2".equals(message.getMSMessageType())) {
			Tracer.debug("force P2 sending");
			status =
				X400ms.x400_ms_msgaddintparam(
					msmessage,
					101,
					2
				);
			if (status != 0) {
				throw new X400SEException("Failed to force P2 message send.", status);
			} 
		}

		// The identifier is stored on the message object before it is added to the store message,
		// so the caller's object holds it even if a later step throws.
		String ipmID = X400SEUtils.createIPMID(orAddress);
		Tracer.debug("use IPM-ID:" + ipmID);
		message.setIPMID(ipmID);
		status =
			X400ms.x400_ms_msgaddstrparam(
				msmessage,
				300,
				ipmID,
				ipmID.length()
			);
		if (status != 0) {
			//a failure to add the IPM ID is only logged, sending goes on
			Tracer.debug("IPM adding failed: " + X400SEUtils.getErrorMessage(status));
		} 
		
		// originator
		X400SERecipient mylog = new X400SERecipient(
				65540,
				orAddress,
				0,
				0
		);

		// The originator is written before the recipients. It is built with the fixed type 65540,
		// the sender's own O/R address and zero for both trailing arguments.
		mylog.writeTo(msmessage);
		for (X400SERecipient recipient : message.getRecipients()) {
			recipient.writeTo(msmessage);
		}

		Tracer.debug("Apply subject: " + message.getSubject());
		// A null subject is skipped and not written. A failure while adding a subject throws,
		// unlike the IPM identifier failure above.
		if (message.getSubject() != null) {
			status =
				X400ms.x400_ms_msgaddstrparam(
					msmessage,
					301,
					message.getSubject(),
					-1
				);
			if (status != 0)
				throw new X400SEException(status);
		}

		for (X400SEMessagePart part : message.getBodyParts()) {
			part.writeTo(msmessage);
		}
		
		Tracer.debug("add number attachments: " + message.getBodyParts().size());
		// The count equals the size of the body part list and is written after all parts. An empty
		// list writes 0.
		status =
			X400ms.x400_ms_msgaddintparam(
				msmessage,
				400,
				message.getBodyParts().size()
			);
		if (status != 0)
			throw new X400SEException(status);
		
		Tracer.debug("Message send...");
		// After a non-zero send status the message identifier is never read.
		status = X400ms.x400_ms_msgsend(msmessage);
		if (status != 0) throw new X400SEException(
				"X400SEConnectorMessageSendFailed",
				status
		);

		StringBuffer value = new StringBuffer();
		// A non-zero status here is returned and not thrown, so the message is already sent even
		// when its identifier could not be read. The identifier is set from the buffer either way,
		// which may leave it empty.
		status =
			X400ms.x400_ms_msggetstrparam(
				msmessage,
				100,
				value
			);

		Tracer.debug("Message ID:" + value);
		message.setMessageID(value.toString());

		return status;
	}

	/**
	 * A null message, or one without a store handle, is a silent no-op. In this class the handle
	 * is set only by fetchMessage, so only fetched messages can be deleted.
	 */
	public static void deleteMessage(X400SEMSMessage message) throws X400SEException {
		Tracer.debug("Delete message from box: " + (message != null ? message.getSequenceNumber() : null));
		
		if(message != null && message.getMSMessage() != null) {
			int status = X400ms.x400_ms_msgdel(message.getMSMessage(), 0);

			if (status != 0) throw new X400SEException(
					"X400SEConnectorMessageDeleteFailed",
					status
			);
		}
	}

	/**
	 * Builds a receipt notification from a fetched store message and submits it. Failures at
	 * either step are only traced, so the caller gets no signal that the notification was not
	 * sent.
	 */
	static void sendIPN(MSMessage msmessage) {
		
		Tracer.debug("Send IPN");
		
		if(msmessage == null) {
			Tracer.warn("MSMessage is null, IPN is not send.");
			return;
		}
		
		MSMessage ipn = new MSMessage();

		int status = X400ms.x400_ms_msgmakeIPN(msmessage, -1, ipn);

		if (status == 0) {
			status = X400ms.x400_ms_msgsend(ipn);
			if (status != 0) {
				Tracer.debug("IPN submitting failed. Reason: " + X400SEUtils.getErrorMessage(status));
			}
		} else {
			Tracer.debug("IPN creation failed. Reason: " + X400SEUtils.getErrorMessage(status));
		}

	}
		
	/**
	 * Opens a message-store session. The arguments go to x400_ms_open in the order O/R address,
	 * DN, password, presentation address; the password is the only one not traced. Connector
	 * exceptions pass through unchanged, and any other exception is wrapped in an X400SEException.
	 */
	public static Session logOn(
			String pa,
			String or,
			String pwd,
			String dn
	) throws VelnonexException {
	    	try {
	    		Tracer.debug("Logon ...");
	    		
	    		Tracer.debug("OR address: " + or);
	    		Tracer.debug("DN bind: " + dn);
	    		Tracer.debug("PA address: " + pa);
	    		
	    		Session session = new Session();
	    		
	    		session.SetSummarizeOnBind(false);
	    		
	    		X400ms.x400_ms_setconfigrequest(0);
	    		
	    		int status =
	    		    X400ms.x400_ms_open(
	    		        0,
	    		        or,
	    		        dn,
	    		        pwd,
	    		        pa,
	    		        session
	    		);
	    		if (status != 0) {
	    			throw new X400SEException(status);
	    		}
	    		
	    		return session;
	    		

	    	} catch (VelnonexException ex) {
	    		throw ex;
	    	} catch (Exception ex) {
	    		throw new X400SEException(ex);
	    	}
	    }
	    
	    /**
	     * A null session is a no-op. Assigning null only clears the local parameter, so the
	     * caller's reference still points at the closed session. A non-zero close status throws
	     * after the close attempt has been made.
	     */
	    public static void logOff(Session session) throws VelnonexException {
	    	try {
	    		
	    		if(session == null) return;
	    		
	    		Tracer.debug("Logoff ...");
	    		int status = X400ms.x400_ms_close(session);
	    		session = null;
	    		
	    		if ( status != 0 ) {
	    			throw new X400SEException(status);
	    		}

	    	} catch (VelnonexException ex) {
	    		throw ex;
	    	} catch (Exception ex) {
	    		throw new X400SEException(ex);
	    	}
	    }

	    /**
	     * Lists the store from a fixed start-time string. The newMessagesOnly flag picks
	     * x400_ms_listexaux with the extra arguments 0 and 3; otherwise x400_ms_list is used. The
	     * result is converted and filtered before x400_ms_listfree is called, because convertList
	     * reads from the still-allocated result.
	     */
	    public static List<X400SEMSMessage> getMessageList(
			Session session,
			X400SEMessageFilter filter,
			boolean newMessagesOnly
	    ) throws X400SEException{
	    	
	    	MSListResult msListResult = new MSListResult();
	    	int status;
	    	
	    	if(newMessagesOnly) {
	    		status =
	    			X400ms.x400_ms_listexaux(
	    				session,
	    				"910101000000Z",
	    				0,
	    				3,
	    				msListResult
	    			);
	    	}
	    	else {
	    		status =
	    			X400ms.x400_ms_list(
	    				session,
	    				"910101000000Z",
	    				msListResult
	    			);
	    	}
	    	
	    	if (status != 0) {
	    		throw new X400SEException(status);
	    	}

	    	List<X400SEMSMessage> msgs = convertList(msListResult, filter);
	    	X400ms.x400_ms_listfree(msListResult);
			
	    	Tracer.debug("Messages after filter:" + msgs.size());
			return msgs;
	    }


		/**
		 * Walks the list by 1-based index until the 901 probe returns 99. Each attribute is read
		 * separately, and any non-zero status only leaves that field unset. Every entry is read in
		 * full before the filter decides whether to keep it.
		 */
		private static List<X400SEMSMessage> convertList(
				MSListResult msListResult,
				X400SEMessageFilter filter
		) {
	        List<X400SEMSMessage> messages = new ArrayList<X400SEMSMessage>();
	        // List entries are numbered from 1, so the first probe uses index 1.
	        int i = 1;
	        while (true) {
	        	int status = X400ms.x400_ms_listgetintparam(msListResult, 901, i);
	            // end of the list
	            if(status == 99) {
					break;
				}
	            
	            X400SEMSMessage msg = new X400SEMSMessage();
	            StringBuffer retValue = new StringBuffer();
	            
	            //list - message type
	            status = 
	            	X400ms.x400_ms_listgetstrparam(
	            		msListResult,
	            		125,
	            		i,
	            		retValue
            		);
	            if(status == 0) {
	             	msg.setType(retValue.toString());
	            }
	            
	            //list - sequence number
	            if(status != 24 && status == 0) {
					msg.setSequenceNumber(msListResult.GetIntValue());
				}
				
	            //list - message identifier
	            retValue = new StringBuffer();
	            status = 
					X400ms.x400_ms_listgetstrparam(
						msListResult,
						100,
						i,
						retValue
			    	);
	            if(status == 0) {
					// setMessageID may throw while parsing. The exception is caught and traced, so
					// one malformed identifier does not drop the entry or stop the loop.
					try {
						msg.setMessageID(retValue.toString());
					}
					catch (Exception ex) {
						Tracer.debug("Error at parsing MessageID: " + retValue, ex);
					}
				}
	         	
				//list - status
	            status = 
	            	X400ms.x400_ms_listgetintparam(
	            		msListResult,
	            		900,
	            		i
            		);
	            if(status == 0) {
	            	
	   				// Maps the listed state value: 3 becomes fetched, 2 becomes listed, and any
	   				// other value, for example 1, becomes new.
	   				if(msListResult.GetIntValue() == 3) {
						msg.setStatus("fetched");
					}
					else if(msListResult.GetIntValue() == 2) {
						msg.setStatus("listed");
					}
					else {
						msg.setStatus("new");
					}
				}
	            
				//list - content length
	            status = 
					X400ms.x400_ms_listgetintparam(
						msListResult,
						102,
						i
					);
		            
			    if(status == 0) {
			    	msg.setContentLength(msListResult.GetIntValue());
				}
			         
				//list - sent date
				if(msg.isMessage()) {
					retValue = new StringBuffer();
					status = 
			    		X400ms.x400_ms_listgetstrparam(
			    			msListResult,
			    			110,
			    			i,
			    			retValue
			    		);
					if(status == 0) {
						msg.setSentDate(retValue.toString());	
					}	
				}
				
	            //list - subject
	            retValue = new StringBuffer();
	            status = 
	            	X400ms.x400_ms_listgetstrparam(
	            		msListResult,
	            		301,
	            		i,
	            		retValue
            		);
	            if(status == 0) {
					msg.setSubject(retValue.toString());
				}
	            
				//list - from
				retValue = new StringBuffer();
	            status = 
	            	X400ms.x400_ms_listgetstrparam(
	            		msListResult,
	            		1,
	            		i,
	            		retValue
	            	);
	            if(status == 0) {
					msg.setFrom(retValue.toString());
				}
	            
				//list - subject id
				retValue = new StringBuffer();
	            status = 
	            	X400ms.x400_ms_listgetstrparam(
	            		msListResult,
	            		600,
	            		i,
	            		retValue
	            	);
	            if(status == 0) {
	            	msg.setSubjectID(retValue.toString());
				}
			            
	           // The filter must be non-null. Rejected entries still advance the index, so the
	           // loop always moves on to the next entry.
	           if (filter.accept(msg)) {
	        	   messages.add(msg);
	            }
	           i++;
	        }
	        return messages;
	    }
		    
		/**
		 * Sequence numbers 0 and -1 are rejected before any native call. The fetch is started,
		 * optionally converted, and then finished with x400_ms_msggetfinish(msmessage, 0, 0). The
		 * returned handle is the same one stored on msg.
		 */
		public static MSMessage fetchMessage(
				Session session,
				X400SEMSMessage msg,
				int attachmentSizeLimit,
				boolean rawGeneralText,
				boolean convertContent
		) throws X400SEException {
			if (msg.getSequenceNumber() == 0 || msg.getSequenceNumber() == -1)
				throw new X400SEException("Invalid sequence number.");

			Tracer.debug("Fetch msg:" + msg.getSequenceNumber());
			MSMessage msmessage = new MSMessage();
			int status =
				X400ms.x400_ms_msggetstart(
					session,
					msg.getSequenceNumber(),
					msmessage
				);
			
			if (status != 0) throw new X400SEException(status);
			
			// Must run before convertReceivedMessage, because every converter reaches the store
			// message through msg.getMSMessage(). It also gives deleteMessage and sendIPN a handle
			// to work with later.
			msg.setMSMessage(msmessage);

			if (convertContent) {
				convertReceivedMessage(msg, attachmentSizeLimit, rawGeneralText);
			}

			status = X400ms.x400_ms_msggetfinish(msmessage, 0, 0);
			if (status != 0) {
				throw new X400SEException(status);
			}

			return msmessage;
		}
		
		/**
		 * Store type 2 becomes report and 3 becomes probe; any other value keeps the type already
		 * set on msg, for example from the listing. Messages get their IPN flag, envelope and body
		 * parts read; reports get their report data read; probes get nothing beyond their type.
		 */
		private static void convertReceivedMessage(
				X400SEMSMessage msg,
				int attSizeLimit,
				boolean rawGeneralText
				) throws X400SEException {
	        
			// get message type
			if (msg.getMSMessage().GetType() == 2) {
				msg.setType("report");
			} else if (msg.getMSMessage().GetType() == 3) {
				msg.setType("probe");
			}
		
			if (msg.isMessage()) {
				
				// get ipn state
				int status = X400ms.x400_ms_msggetintparam(msg.getMSMessage(), 500);
				// The IPN flag is read before convertEnvelop because it decides which identifier
				// convertEnvelop reads. A failed read leaves the flag as it was.
				if (status == 0) {
					msg.setIPN(msg.getMSMessage().GetIntValue() != 0);
				}
					
				convertEnvelop(msg);
					
				readBodyParts(msg, attSizeLimit, rawGeneralText);
					
			} else if(msg.isReport()){
				Tracer.debug("Read out report data");
				convertReportData(msg);
			}
	        
		}
		
		/**
		 * Reads only the first recipient of type 65544, and status 32 means there is none. A
		 * readable delivery time marks a delivered report. If it is missing, the report is flagged
		 * as non-delivery and its reason and diagnostic codes are read and translated. One
		 * ret_value buffer is reused for every string read here.
		 */
		private static void convertReportData(X400SEMSMessage msg) {
			StringBuffer ret_value = new StringBuffer();
	        Recip recip_obj = new Recip();
	    	int status = X400ms.x400_ms_recipget(msg.getMSMessage(), 65544, 1, recip_obj);
			
	        if(status == 32)
			{
				Tracer.debug("No recips");
				return;
			}
			else if(status != 0)
			{
				Tracer.debug("Error getting recip: " + X400SEUtils.getErrorMessage(status));
				return;
			}
	    	
	    	//delivery time
	    	status = X400ms.x400_ms_recipgetstrparam(recip_obj, 111, ret_value);
		    if(status == 0) {
		    	Tracer.debug("Delivery date: " + ret_value.toString());
		    	// If the delivery time is readable but cannot be parsed, the report gets no date
		    	// and is still not flagged as non-delivery.
		    	try {
		    		msg.setDeliveryDate(X400SEUtils.getUTCDateTimeFomratter().parse(ret_value.toString()));
		    	}
		    	catch(Exception e) {
		    		//an unparsable delivery date is ignored
		    	}
		    }
		    else {
		    	//non-delivery report
		    	Tracer.debug("non-delivery report. delivery time status: " +  X400SEUtils.getErrorMessage(status));
		    	msg.setNonDeliveryReport(true);
		    }
	
			//supplementary info
	        status = X400ms.x400_ms_recipgetstrparam(recip_obj, 610, ret_value);
		    if(status == 0) {
		    	msg.setSupplementaryInfo(ret_value.toString());
			}
		    
		    // The reason and diagnostic codes are read only for non-delivery reports. Each failed
		    // read is traced and leaves that code and its text unset.
		    if(msg.isNonDeliveryReport()) {
		    	
		    	//non-delivery reason code
		    	status = X400ms.x400_ms_recipgetintparam(recip_obj, 613);
		    	if(status == 0) {
		    		msg.setNonDeliveryReasonCode(recip_obj.GetIntValue());
		    		msg.setNonDeliveryReason(X400SEUtils.translateNonDeliveryReasonCode(msg.getNonDeliveryReasonCode()));
		    	}
		    	else {
		    		Tracer.debug("Non-delivery Reason failed " + X400SEUtils.getErrorMessage(status));
		    	}
		    	
		    	//non-delivery diagnostic code
		    	status = X400ms.x400_ms_recipgetintparam(recip_obj, 614);
		    	if(status == 0) {
		    		msg.setNonDeliveryDiagnosticCode(recip_obj.GetIntValue());
		    		msg.setNonDeliveryDiagnostic(X400SEUtils.translateNonDeliveryDiagnosticCode(msg.getNonDeliveryDiagnosticCode()));
		    	}
		    	else {
		    		Tracer.debug("Non-delivery diagnostic failed " + X400SEUtils.getErrorMessage(status));
		    	}
		    }
		}
		
		/**
		 * Reads the originator, then either the subject IPM (for an IPN) or the message's own IPM
		 * identifier. It then appends the recipients of type 65537, followed by those of type
		 * 65538.
		 */
		private static void convertEnvelop(X400SEMSMessage msg) {
			
			StringBuffer ret_value = new StringBuffer();
	    	
	    	//originator
	    	int status = X400ms.x400_ms_msggetstrparam(msg.getMSMessage(), 124, ret_value);
	    	if(status == 0) {
				msg.setFrom(ret_value.toString());
				Tracer.debug("Message sender: " + msg.getFrom());
			}
	    	
	    	//IPM-ID
		    if(msg.isIPN()) {
		    	status = X400ms.x400_ms_msggetstrparam(msg.getMSMessage(), 501, ret_value);
				if(status == 0) {
					msg.setSubjectIPM(ret_value.toString());
					Tracer.debug("Message subject IPM:" + msg.getSubjectIPM());
				}
		    }
			else {
				status = X400ms.x400_ms_msggetstrparam(msg.getMSMessage(), 300, ret_value);
				if(status == 0) {
					msg.setIPMID(ret_value.toString());
					Tracer.debug("Message IPM identifier:" + msg.getIPMID());
				}
			}
		  
			Tracer.debug("Read primary recipients");
			readRecipients(msg, 65537);
			readRecipients(msg, 65538);
		}

		/**
		 * Asks for recipients 1, 2, 3 and so on until a call fails. For example, with two
		 * recipients, indices 1 and 2 succeed and index 3 returns 32, which ends the loop. Any
		 * other failure status is traced and also ends the loop, so the list stops at that point.
		 * A missing address becomes an empty string. The notification request defaults to 0 and is
		 * read only when the type is not 131072.
		 */
		private static void readRecipients(X400SEMSMessage msg, int type) {
			boolean go = true;
			int status;
			int recip_num = 1;

			// One Recip object is reused for every index.
			Recip rec = new Recip();

			while (go) {
				status =
					X400ms.x400_ms_recipget(
						msg.getMSMessage(),
						type,
						recip_num,
						rec
					);
				if (status != 0) {
					// 32: no further recipients
					if (status == 32) {
						go = false;
					} else {
						Tracer.debug("x400_ms_recipget failed " + status);
						go = false;
					}
				} else {
					
					StringBuffer ret_value = new StringBuffer();
					
					status = X400ms.x400_ms_recipgetstrparam(rec, 1, ret_value);
					String orAddress = ""; 
					if (status != 0) {
						Tracer.debug("no string value for oraddress failed " + status);
					}
					else{
						orAddress = ret_value.toString();
					}
					
					int requestNotification = 0;				
					if (type != 131072){
						status = X400ms.x400_ms_recipgetintparam(rec, 223);
						if (status != 0) {
							Tracer.debug("no int value for notification req failed " + status);
						} else {
							requestNotification = rec.GetIntValue(); 
						}
					}
					
					msg.addRecipient(
						new X400SERecipient(
								type,
							orAddress,
							requestNotification,
							0)
					);
				}

				recip_num++;
			}

		}

		/**
		 * Takes the part count from store parameter 400 and reads parts 1 through that count in
		 * order. A count of 0 returns at once. A failed count read is only traced, so the message
		 * keeps no body parts.
		 */
		private static void readBodyParts(
				X400SEMSMessage msg,
				int attachmentSizeLimit,
				boolean rawGeneralText
		) throws X400SEException {
			
			int status = X400ms.x400_ms_msggetintparam(msg.getMSMessage(), 400);
			if (status == 0) {
				int bpCnt = msg.getMSMessage().GetIntValue();
				if (bpCnt == 0) {
					Tracer.debug("No body parts found.");
					return;
				} 
				
				Tracer.debug("Number of body parts:" + bpCnt);
				for (int currAtt = 1 ; currAtt <= bpCnt ; currAtt++) {
					readBodyPart(msg, currAtt, attachmentSizeLimit, rawGeneralText);
				}
			} 
			else {
				Tracer.debug("Failed to get number of body parts " + X400SEUtils.getErrorMessage(status));
			}
		}

		/**
		 * Branches on the status of x400_ms_msggetbodypart. For 0 it reads the part type: type 405
		 * is converted as a nested message and every other type goes through convertBodyPart. For
		 * 20 it falls back to the message-level IA5 text parameter 401. For 81 it reads a nested
		 * message body. Any other status is traced and ignored. A part that converts to null is
		 * dropped.
		 */
		public static void readBodyPart(
				X400SEMSMessage message,
				int bpNr,
				int attachmentSizeLimit,
				boolean rawGeneralText
		) throws X400SEException {
			Tracer.debug("readBodyPart " + bpNr);
			MSMessage msmessage = message.getMSMessage();
			BodyPart bp = new BodyPart();

			// Get the body part.
			int status = X400ms.x400_ms_msggetbodypart(msmessage, bpNr, bp);

			if (status == 0) {
				status = X400.x400_bodypartgetintparam(bp, 800);
				if (status != 0) {
					throw new X400SEException(status);
				}
				
				int bpType = bp.GetIntValue();
				Tracer.debug("X400_N_BODY_TYPE " + bpType);
				
				X400SEMessagePart messagePart;
				if(bpType == 405) {
					Tracer.debug("X400_T_MESSAGE");
					Message msgObj = new Message();
					status = X400ms.x400_ms_msggetmessagebody(msmessage, bpNr, msgObj);
					if(status != 0) {
						throw new X400SEException(status);
					}
					messagePart = convertMessageBody(msgObj, attachmentSizeLimit, rawGeneralText);
				}
				else {
					messagePart = convertBodyPart(bp, bpType, attachmentSizeLimit, rawGeneralText);
				}
				
				if(messagePart != null) {
					message.addBodyPart(messagePart);
				}
			}
			else if (status == 20) {
				//Reading IA5 Attachment (if possible)
				Tracer.debug("Reading IA5 Attachment (if possible)");
				StringBuffer ia5 = new StringBuffer();
				status = X400ms.x400_ms_msggetstrparam(msmessage, 401, ia5);
				if(status == 0) {
					Tracer.debug("Found IA5 text attachment...");
					X400SEStringBodyPart ia5bp = new X400SEStringBodyPart("IA5");
					ia5bp.setValue(ia5.toString());
					message.addBodyPart(ia5bp);
				}
				else {
					Tracer.debug("No IA5 found.");
				}
			}
			else if (status == 81) {
				Tracer.debug("Found X400_E_MESSAGE_BODY");
				Message msg = new Message();
				status = X400ms.x400_ms_msggetmessagebody(msmessage, bpNr, msg);
				if(status != 0) {
					throw new X400SEException(status);
				}
				X400SEMessage semsg = convertMessageBody(msg, attachmentSizeLimit, rawGeneralText);
				if(semsg != null) {
					message.addBodyPart(semsg);
				}
			}
			else {
				Tracer.debug("Not handled status: " + X400SEUtils.getErrorMessage(status));
			}
		}
		
		/**
		 * Returns a string part for types 401 and 407, a binary part for 404 and 406, and null for
		 * any other type. Data is read into a buffer of attachmentSizeLimit bytes, and GetBpLen()
		 * gives the filled length that copyBodyData cuts out.
		 */
		private static X400SEMessagePart convertBodyPart(
				BodyPart bp, 
				int bodyPartType, 
				int attachmentSizeLimit,
				boolean rawGeneralText
		) throws X400SEException {
			
			Tracer.debug("convertBodyPart type:" + bodyPartType + " sizeLimit:" + attachmentSizeLimit + " rawText:" + rawGeneralText);
			
			// A limit of 0 gives an empty buffer. A negative limit throws
			// NegativeArraySizeException here, before any native call.
			byte[] sdata = new byte[attachmentSizeLimit];	
			byte[] bdata = null;
			StringBuffer retVal = new StringBuffer();
			int status;
			// The raw path reads parameter 812 instead of 801 and strips the escape sequences from
			// the bytes only. retVal still receives the string value, which is used unchanged.
			if(bodyPartType == 407 && rawGeneralText) {
				// raw general text, escape sequences are removed
				status = X400.x400_bodypartgetstrparam(bp, 812, retVal, sdata);
				
				bdata = copyBodyData(sdata, bp.GetBpLen());
				
				InputStream is = new FastByteArrayInputStream(bdata);
				
				// Each pass wraps the previous stream, so reading the outermost stream removes all
				// listed sequences. For example, bytes A, then a listed sequence, then B come out
				// as A followed by B.
				for(byte[] escapeSequence : ESCAPE_SEQUENCES) {
					is = new SearchAndReplaceInputStream(is, escapeSequence, new byte[]{});
				}
				
				FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
				try {
					
					IBISPluginStreamUtils.readStream(is, bos);
					
				} catch (Throwable t) {
					throw new X400SEException(t);
				}
				
				bdata = bos.toByteArray();
			}
			else {
				status = X400.x400_bodypartgetstrparam(bp, 801, retVal, sdata);
			}
			
			if(status != 0) {
				Tracer.debug("Unable to get X400_S_BODY_DATA");
				throw new X400SEException(status);
			}
				
			X400SEStringBodyPart sbp = null;
			switch (bodyPartType) {
				case 401:
					Tracer.debug("IA5TEXT");
					sbp = new X400SEStringBodyPart("IA5");
					sbp.setValue(retVal.toString());
					break;
				case 407: {
					Tracer.debug("GENERAL_TEXT");
					// The text is copied into sData before retVal is reused for the charset read.
					// bdata is still null unless the raw path ran, so non-raw general text gets
					// null data.
					String sData = retVal.toString();
					
					// charset
					status = X400.x400_bodypartgetstrparam(bp, 802, retVal, sdata);
					if(status == 0) {
						Tracer.debug("Charset: " + retVal.toString());
					}
					
					sbp = new X400SEStringBodyPart(getTypeByX400Charset(retVal.toString()));
					sbp.setData(bdata);
					sbp.setValue(sData);
					break;
				}
			}
				
			if(sbp != null) {
				return sbp;
			}
			
			X400SEBinaryBodyPart bbp = null;
			switch (bodyPartType) {
				case 404: {
					Tracer.debug("X400_T_BINARY");
					byte[] data = copyBodyData(sdata, bp.GetBpLen());
					Tracer.debug("binary size: " + data.length);
					bbp = new X400SEBinaryBodyPart();
					bbp.setData(data);
					break;
				}
				case 406: {
					Tracer.debug("X400_T_FTBP");
					bbp = new X400SEFileTransferBodyPart();	
					status = X400.x400_bodypartgetintparam(bp, 811);
					if (status != 0) {
						throw new X400SEException(status);
					}
					int ftbp_len = bp.GetIntValue();
					Tracer.debug("FILE TRANSFER - Length:" + ftbp_len);
					// The declared length is checked against the limit before ftbp_data is
					// allocated. With a limit of 1000, a declared length of 1500 throws. ftbp_data
					// only serves as the buffer for the name and date reads; the file content is
					// copied from sdata.
					if (ftbp_len < 0 || ftbp_len > attachmentSizeLimit) {
						throw new X400SEException("Invalid file transfer body part length: " + ftbp_len);
					}
								
					byte[] ftbp_data = new byte[ftbp_len];
					
					//file name
					status = X400.x400_bodypartgetstrparam(bp, 807, retVal, ftbp_data);
					if(status == 0) {
						((X400SEFileTransferBodyPart)bbp).setFileName(retVal.toString());
					}
					else {
						Tracer.debug("Error while reading file name: " + X400SEUtils.getErrorMessage(status));
					}
					
					//file modification date
					status = X400.x400_bodypartgetstrparam(bp, 809, retVal, ftbp_data);
					if(status == 0) {
						Tracer.debug("Found file modification date " + retVal);
					}
					else {
						Tracer.debug("Error while reading file modification date: " + X400SEUtils.getErrorMessage(status));
					}
								
					byte[] data = copyBodyData(sdata, bp.GetBpLen());
					Tracer.debug("binary size: " + data.length);
					bbp.setData(data);
					break;
				}
				default: {
					Tracer.debug("Unknown body part type: " + bodyPartType);
					break;	
				}
			}
			
			if(bbp != null) {
				return bbp;
			}
			
			return null;
		}
		
		/**
		 * The type string read at 125 decides the outcome. Only "message" returns a part, filled
		 * with its header and its body parts. Report, probe and unknown types return null, so
		 * callers drop them.
		 */
		private static X400SEMessage convertMessageBody(
			Message msgBody, 
			int attachmentSizeLimit,
			boolean rawGeneralText
		) throws X400SEException {
			X400SEMessage msg = new X400SEMessage();
			
			StringBuffer res = new StringBuffer();
			int status = X400.x400_msggetstrparam(msgBody, 125, res);
			if(status != 0) {
				throw new X400SEException(status);	
			}
			
			String msgType = res.toString();
			Tracer.debug("Message object type: " + msgType);
			if("message".equals(msgType)) {
				msg.setType("message");
				convertMessageHeader(msgBody, msg);
				convertMessageParts(msgBody, msg, attachmentSizeLimit, rawGeneralText);
				return msg;
			}
			else if("report".equals(msgType)) {
				msg.setType("report");
				Tracer.debug("Unsupported type REPORT ATM");
				return null;
			}
			else if("probe".equals(msgType)) {
				msg.setType("probe");
				Tracer.debug("Unsupported type PROBE ATM");
				return null;
			}
			else {
				Tracer.debug("Unknown message object type: " + msgType);
				return null;
			}
		}

		/**
		 * Reads the same fields as convertEnvelop and convertList, but from a nested message
		 * object. Both the IPN subject IPM and the plain IPM identifier are stored with setIPMID.
		 * Any field whose read fails is left unset.
		 */
		private static void convertMessageHeader(Message msgBody, X400SEMessage msg) {
			Tracer.debug("ConvertMessageHeader");
			// get ipn state
			int status = X400.x400_msggetintparam(msgBody, 500);
			if (status == 0) {
				msg.setIPN(msgBody.GetIntValue() != 0);
			}

			StringBuffer res = new StringBuffer();
			if (msg.isIPN()) {
				// subject IPM
				status = X400.x400_msggetstrparam(msgBody, 501, res);
				if (status == 0) {
					msg.setIPMID(res.toString());
				}
			} else {
				// IPM Identifier
				status = X400.x400_msggetstrparam(msgBody, 300, res);
				if (status == 0) {
					msg.setIPMID(res.toString());
				}
			}

			// Originator name
			status = X400.x400_msggetstrparam(msgBody, 124, res);
			if (status == 0) {
				msg.setFrom(res.toString());
			}

			// Message id
			status = X400.x400_msggetstrparam(msgBody, 100, res);
			if (status == 0) {
				try {
					msg.setMessageID(res.toString());
				} catch (Exception ex) {
					Tracer.debug("Error at parsing MessageID: " + res.toString(), ex);
				}
			}

			// Sent time
			status = X400.x400_msggetstrparam(msgBody, 110, res);
			if (status == 0) {
				msg.setSentDate(res.toString());
			}

			// Subject
			status = X400.x400_msggetstrparam(msgBody, 301, res);
			if (status == 0) {
				msg.setSubject(res.toString());
			}
		}

		/**
		 * Reads all body parts of the message; contained messages are
		 * converted recursively.
		 */
		private static void convertMessageParts(
				Message msgBody, 
				X400SEMessage msg, 
				int attachmentSizeLimit,
				boolean rawGeneralText
		) throws X400SEException {
			Tracer.debug("convertMessageParts");
			
			int att = 1;
			
			
			// Status 24 means no count is available, and the method returns with no parts. The
			// count itself is only traced.
			int status = X400.x400_msggetintparam(msgBody, 400);
			if(status == 24) {
				Tracer.debug("No value for body part number.");
				return;	
			}
			else if(status != 0) {
				throw new X400SEException(status);
			}
			
			int attNumber = msgBody.GetIntValue();
			Tracer.debug("Number of body parts: " + attNumber);
			
			// The loop ends on status 20 from x400_msggetbodypart, not on the traced count. Any
			// other non-zero status except 81 throws.
			while(true) {
				
				BodyPart bp = new BodyPart();
				status = X400.x400_msggetbodypart(msgBody, att, bp);
				
				if(status == 20) {
					Tracer.debug("No more body parts found.");
					break;
				}
				
				X400SEMessagePart messagePart;
				
				if(status == 81) {
					Tracer.debug("Message Body");
					Message msgObj = new Message();
					status = X400.x400_msggetmessagebody(msgBody, att, msgObj);
					if(status != 0) {
						throw new X400SEException(status);
					}
					messagePart = convertMessageBody(msgObj, attachmentSizeLimit, rawGeneralText);
				}
				else if(status != 0) {
					throw new X400SEException(status);
				}
				else {
					// The status of the type read is not checked before bp.GetIntValue() is used.
					status = X400.x400_bodypartgetintparam(bp, 800);
					int bpType = bp.GetIntValue();
					if(bpType == 405) {
						Tracer.debug("X400_T_MESSAGE");
						Message msgObj = new Message();
						status = X400.x400_msggetmessagebody(msgBody, att, msgObj);
						if(status != 0) {
							throw new X400SEException(status);
						}
						messagePart = convertMessageBody(msgObj, attachmentSizeLimit, rawGeneralText);
					}
					else {
						messagePart = convertBodyPart(bp, bpType, attachmentSizeLimit, rawGeneralText);
					}
				}
				
				if(messagePart != null) {
					msg.addBodyPart(messagePart);
				}
				att++;
			} 
		}
		
		/**
		 * Copies the first length bytes of the buffer. A negative length, or one larger than the
		 * buffer, throws; for example, a 4096-byte buffer with length 5000 throws. A length of 0
		 * yields an empty array.
		 */
		private static byte[] copyBodyData(byte[] sdata, int length) throws X400SEException {
			if (length < 0 || length > sdata.length) {
				throw new X400SEException("Invalid body part length: " + length);
			}
			byte[] data = new byte[length];
			System.arraycopy(sdata, 0, data, 0, length);
			return data;
		}
		
		/**
		 * Maps the two known charset strings to Java charset names. Any other value, including
		 * null, is traced and falls back to ISO8859_1.
		 */
		private static String getTypeByX400Charset(String x400Charset) {
			if("1 6 101".equals(x400Charset)) {
				return "ISO8859_2";
			}
			else if("1 6 100".equals(x400Charset)) {
				return"ISO8859_1";
			}
			else {
				Tracer.debug("Unknown x400 charset '" + x400Charset + "'");
				return "ISO8859_1";
			}
		}
		
}
