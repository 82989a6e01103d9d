package org.obrinix.monitoring.core;

import org.apache.commons.logging.Log;
import org.hibernate.Session;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.message.MessageIFace;

/**
 * Base of the monitor services, which write what they are told into the audit database.
 */
public abstract class MonitorServiceBase {

	protected Log log;

	public abstract void traceMessage(MessageIFace message);

	/**
	 * Called after the variables of a transition instance have been traced, on the same session.
	 * Nothing more is traced here; a service that keeps further data from the variables overrides it.
	 */
	protected void traceRelevantDataFromVariables(TransitionInstance transitionInstance,
			Session aSession) {
	}
}
