/*
 * Client-side engine that turns each command into XML, wraps it with any attachments in a
 * ClientMessage with a random UUID id, and sends it synchronously through SpagicInvoker to the
 * service id set in the constructor. The reply body is decoded into a ResultObject, and its
 * attachments are converted back into DataHandlers. A result flagged with errors becomes a
 * SpagicWorkflowException, and any other failure is wrapped in a RuntimeException. The three API
 * facades are given this engine when it is constructed. The profile service and messages are not
 * stored.
 */
package org.obrinix.workflow.api.embedded.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;

import org.eclipse.ebpm.client.api.ClientMessage;
import org.eclipse.ebpm.client.api.IAttachment;
import org.eclipse.ebpm.clientproxy.SpagicInvoker;
import org.eclipse.ebpm.workflow.api.IControlAPI;
import org.eclipse.ebpm.workflow.api.IControlExtendedAPI;
import org.eclipse.ebpm.workflow.api.IProfileService;
import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.obrinix.workflow.command.CMDControlAPI;
import org.obrinix.workflow.command.CMDControlExtendedAPI;
import org.obrinix.workflow.command.CMDQueryAPI;
import org.obrinix.workflow.command.CmdObject;
import org.obrinix.workflow.command.ICommandBasedProcessEngine;
import org.obrinix.workflow.command.ICommandSerializer;
import org.obrinix.workflow.command.ResultObject;
import org.obrinix.workflow.command.XStreamCommandSerializer;

/*
 * 
This class sends serialized commands to the BPMService and returns the results. 
 * 
 */
public class EmbeddableProcessEngine implements ICommandBasedProcessEngine {

	/**
	 * The three API facades are created once in the constructor, each with a reference to this
	 * engine, and the getters return those same instances.
	 */
	private IControlAPI controlAPI = null;
	private IControlExtendedAPI controlExtendedAPI = null;
	private IQueryAPI queryAPI = null;
	private SpagicInvoker obrinixInvoker = null;
	/**
	 * Destination id passed to invokeAndWait for every command; the constructor fixes it to
	 * "BPMService".
	 */
	private String bpmServiceId;
	
	public EmbeddableProcessEngine() {
		bpmServiceId = "BPMService";
		controlAPI = new CMDControlAPI(this);
		controlExtendedAPI = new CMDControlExtendedAPI(this);
		queryAPI = new CMDQueryAPI(this);
		obrinixInvoker = new SpagicInvoker();
	}
	
	@Override
	public IControlAPI getControlAPI() {
		return controlAPI;
	}

	@Override
	public IControlExtendedAPI getControlExtendedAPI() {
		return controlExtendedAPI;
	}

	@Override
	public IQueryAPI getQueryAPI() {
		return queryAPI;
	}

	@Override
	public void stop() {		// nothing to do here
	}

	@Override
	public Object executeCmdObject(CmdObject cmdObject) {
		// Delegates with null attachments, so the request message carries none.
		return executeCmdObject(cmdObject, null);
	}

	/**
	 * Each DataHandler becomes an IAttachment stored under the same key, which is also passed as
	 * its name. A null map would fail on keySet(); executeCmdObject only calls this with a
	 * non-empty map.
	 */
	public Map<String, IAttachment> getAttachmentsReadyForClientMessage(Map<String, DataHandler> attachments) {
		
		Map<String, IAttachment> clientMsgAttachment = new HashMap<String, IAttachment>();
		Iterator<String> itr = attachments.keySet().iterator();
		String key;
		while (itr.hasNext()) {
			try {
				key = itr.next();
				clientMsgAttachment.put(key, SpagicInvoker.fromDataHandler(attachments.get(key), key));
			} catch (IOException e) {
				e.printStackTrace();
				// an attachment that cannot be converted fails the command instead of leaving it out
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return clientMsgAttachment;
	}
	
	/* Converts the attachments of a client message back into DataHandlers.
	 */
	public List<DataHandler> fromClientMessageAttachements(Map<String, IAttachment> attachments) {
		List<DataHandler> dhsAttachment = new ArrayList<DataHandler>();
		// A null map, such as a response without attachments, yields an empty list rather than
		// null; keys are dropped and order follows the map's iteration order.
		if (attachments != null) {
			Iterator<String> itr = attachments.keySet().iterator();
			String key;
			while (itr.hasNext()) {
				key = itr.next();
				dhsAttachment.add(SpagicInvoker.toDataHandler(attachments.get(key), key));
			}
			return dhsAttachment;
		}
		
		return dhsAttachment;
	}
	
	@Override
	public Object executeCmdObject(CmdObject cmdObject, Map<String, DataHandler> attachments) {
		
		try {
		
			// The same serializer instance later decodes the response, so both directions use the
			// same XML mapping.
			ICommandSerializer commandSerializer = new XStreamCommandSerializer();
			String streamedXMLCommand = commandSerializer.asXML(cmdObject);

			ClientMessage requestMessage = new ClientMessage(UUID.randomUUID().toString());
			
			requestMessage.setBody(streamedXMLCommand);
			// An empty map is skipped as well as null, so attachments are set only when there is
			// at least one.
			if ((attachments != null) && (attachments.size() > 0))
				requestMessage.setAttachments(getAttachmentsReadyForClientMessage(attachments));

			// Blocks until the service returns its response message.
			ClientMessage responseMessage = obrinixInvoker.invokeAndWait(bpmServiceId, requestMessage);
			Map<String, IAttachment> responseAttachments = responseMessage.getAttachments();
			
			// The body must deserialize to a ResultObject; any other type fails the cast, and the
			// Throwable catch turns that into a RuntimeException.
			ResultObject resultObject = (ResultObject) commandSerializer.fromXML(responseMessage.getBody());
			resultObject.setAttachments(fromClientMessageAttachements(responseAttachments));
			
			
			// Service-side errors surface as SpagicWorkflowException, which the first catch
			// rethrows unchanged so the generic catch does not wrap it.
			if (resultObject.getErrorsOccured()) 
				throw new SpagicWorkflowException(resultObject.getErrorMessage());
		
			return resultObject;

		} catch (SpagicWorkflowException swe) {
			throw swe;
		} catch (Throwable t) {
			t.printStackTrace();
			// Serialization, transport and cast failures are printed and rethrown unchecked with
			// the original as cause.
			throw new RuntimeException(t.getMessage(), t);
		}
		
	}

	@Override
	public void setProfileService(IProfileService profileService) {

	}

	@Override
	public IProfileService getProfileService() {

		return null;
	}

	@Override
	public void setMessages(Properties messages) {
		
	}

	@Override
	public Properties getMessages() {

		return null;
	}
	
}
