package org.obrinix.monitoring.jbpm.message;

import org.jbpm.logging.log.ProcessLog;
import org.obrinix.monitoring.message.MessageIFace;

/**
 * Carries one jBPM process log to the monitor service.
 */
public class JBPMMessage implements MessageIFace {

	private ProcessLog processLog;

	public JBPMMessage(ProcessLog processLog) {
		this.processLog = processLog;
	}

	public ProcessLog getProcessLog() {
		return processLog;
	}
}
