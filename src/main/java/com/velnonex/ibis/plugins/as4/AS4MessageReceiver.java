/*
 * Feeds messages from the AS4 JMS link into the server's workflow engine. Each delivery to receive
 * starts its own thread, which copies the module's configured properties, turns the message body
 * into bytes and adds the AS4 headers under workflow variable names. The result is then handed to
 * IBISController for asynchronous processing under the stored user, workflow and module. Failures
 * are logged on that thread and never reach the JMS caller.
 */
package com.velnonex.ibis.plugins.as4;

import com.velnonex.ibis.plugins.as4.AS4MessageData.ConnectorVariables;
import com.velnonex.ibis.plugins.as4.AS4MessageData.Options;
import com.velnonex.ibis.plugins.as4.AS4MessageData.PropertyKeys;
import com.velnonex.ibis.plugins.as4.mediator.api.MessageReceiver;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

public class AS4MessageReceiver implements MessageReceiver
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(AS4MessageReceiver.class);
	private final String workflowName;
	private final String moduleName;
	private final String userName;
	/**
	 * The module's shared configuration; it is copied for each message and not changed in place.
	 */
	private final IBISPropertyHandler moduleProperties;

	public AS4MessageReceiver(String workflowName, String moduleName, String userName, IBISPropertyHandler moduleProperties)
	{
		this.workflowName = workflowName;
		this.moduleName = moduleName;
		this.userName = userName;
		this.moduleProperties = moduleProperties;
	}

	public String getWorkflowName()
	{
		return workflowName;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getUserName()
	{
		return userName;
	}

	/**
	 * Returns at once: all work runs on a new thread per message, with no pool or limit on how
	 * many run at once.
	 */
	@Override
	public void receive(final Message message) 
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Working on a copy keeps one message's headers from leaking into the shared
					// module configuration or into other messages.
					IBISPropertyHandler properties = moduleProperties.copy();
					byte[] payload;
					int payloadLength;

					if(message instanceof ActiveMQBytesMessage)
					{
						ActiveMQBytesMessage activeMQBytesMessage = (ActiveMQBytesMessage)message;
						// The body length is cast to int, and readBytes then fills the array from
						// the body.
						payloadLength = (int)activeMQBytesMessage.getBodyLength();
						payload = new byte[payloadLength];
						activeMQBytesMessage.readBytes(payload);
						IBISPropertyHandler extractedHeaders = getModulePropertiesFromHeaders((ActiveMQMessage)activeMQBytesMessage); 
						properties.setProperties(extractedHeaders);
					}
					else if(message instanceof ActiveMQTextMessage)
					{
						ActiveMQTextMessage activeMQTextMessage = (ActiveMQTextMessage) message;
						String charset = activeMQTextMessage.getStringProperty(PropertyKeys.PROPERTY_CHARSET);
						// With no charset header, or an empty one, the text is encoded with the
						// platform default charset; an unknown charset name throws
						// UnsupportedEncodingException, which is caught below.
						payload = (charset != null && !charset.isEmpty()) ? activeMQTextMessage.getText().getBytes(charset) : activeMQTextMessage.getText().getBytes();
						IBISPropertyHandler extractedHeaders = getModulePropertiesFromHeaders((ActiveMQMessage)activeMQTextMessage); 
						properties.setProperties(extractedHeaders);
					}
					else
					{
						Tracer.error("message type is not supported " + message.getJMSType());
						// Other message types are still passed on, with an empty payload and only
						// the module properties.
						payload = new byte[0];
					}
					Tracer.debug("Total properties " + properties.size());
					// Header-derived values were merged last, so where names overlap they take
					// precedence over the module's configured values.
					executeWorkflowAsync(properties, payload);
				}
				//Exception here already signifies that message could not be processed somehow
				//Try-catch needed to prevent the exception from bubbling into external code --- but need to log it
				catch(VelnonexException | JMSException | UnsupportedEncodingException e)
				{
					Tracer.error("Failed to process received AS4 message:" + e.getMessage(), e);
				}
			}


			private void executeWorkflowAsync(IBISPropertyHandler properties, byte[] payload) throws VelnonexException
			{
				IBISController.getInstance().processMessageAsynchron(userName, workflowName, moduleName, payload, properties);
			}

		});
		thread.start();
	}


	/**
	 * Maps each known AS4 header to its workflow variable; when a header is absent,
	 * getStringProperty returns null and that null is passed to setProperty.
	 */
	private IBISPropertyHandler getModulePropertiesFromHeaders(ActiveMQMessage activeMQMessage) throws JMSException
	{
		IBISPropertyHandler properties = new IBISPropertyHandler();
		properties.setProperty(ConnectorVariables.AS4_CHARSET, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_CHARSET));
		properties.setProperty(ConnectorVariables.AS4_CONVERSATION_ID, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_CONVERSATION_ID));
		properties.setProperty(ConnectorVariables.AS4_CPA_ID, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_CPA_ID));
		properties.setProperty(ConnectorVariables.AS4_EBMS_VERSION, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_EBMS_VERSION));
		properties.setProperty(ConnectorVariables.AS4_FROM, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_FROM));
		properties.setProperty(ConnectorVariables.AS4_MEP, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_MEP));
		properties.setProperty(ConnectorVariables.AS4_MESSAGE_DIRECTION, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_MESSAGE_DIRECTION));
		properties.setProperty(ConnectorVariables.AS4_MESSAGE_ID, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_MESSAGE_ID));
		properties.setProperty(ConnectorVariables.AS4_DUPLICATE_MESSAGE_ID, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_DUPLICATE_MESSAGE_ID));
		properties.setProperty(ConnectorVariables.AS4_MESSAGE_STATUS, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_MESSAGE_STATUS));
		properties.setProperty(ConnectorVariables.AS4_PAYLOAD_CONTENT_TYPE, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_MIME_TYPE));
		properties.setProperty(ConnectorVariables.AS4_PAYLOAD_FILENAME, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_PAYLOAD_FILE_NAME));
		properties.setProperty(ConnectorVariables.AS4_TO, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_TO));
		properties.setProperty(ConnectorVariables.AS4_SERVICE, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_SERVICE));
		properties.setProperty(ConnectorVariables.AS4_ACTION, activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_ACTION));
		// The header holds an XStream-serialized map. For example an entry priority=high becomes
		// as4.input.messageproperty.priority=high.
		if(activeMQMessage.getStringProperty(Options.PROPERTY_MESSAGE_PROPERTIES) != null )
		{
			// The cast is unchecked: a value that deserializes to something other than a Map fails
			// here with a ClassCastException, and this method catches nothing.
			Map<String,String> messageProperties = (Map<String, String>) XStreamUtil
			        .getDeserializedObject(activeMQMessage.getStringProperty(Options.PROPERTY_MESSAGE_PROPERTIES));
			for(Map.Entry<String, String> entry : messageProperties.entrySet())
			{
				properties.setProperty(ConnectorVariables.AS4_RECEIVE_MESSAGE_PROPERTY + "." + entry.getKey(), entry.getValue());
			}
		}
		// Part properties are expanded the same way, under the as4.input.partproperty prefix.
		if(activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_ADDITIONAL_PART_PROPERTIES) != null)
		{
			Map<String,String> partProperties = (Map<String, String>) XStreamUtil
			        .getDeserializedObject(activeMQMessage.getStringProperty(PropertyKeys.PROPERTY_ADDITIONAL_PART_PROPERTIES));
			for(Map.Entry<String, String> entry : partProperties.entrySet())
			{
				properties.setProperty(ConnectorVariables.AS4_RECEIVE_PART_PROPERTY + "." + entry.getKey(), entry.getValue());
			}
		}
			
		// The timestamp is read by this literal header name and stored as a string, unparsed.
		properties.setProperty(ConnectorVariables.AS4_MESSAGE_RECEIVE_TIMESTAMP, activeMQMessage.getStringProperty("JentrataMessageReceiveTimeStamp"));
		return properties;
	}
}
