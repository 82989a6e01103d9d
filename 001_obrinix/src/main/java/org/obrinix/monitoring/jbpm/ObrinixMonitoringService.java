package org.obrinix.monitoring.jbpm;

import org.jbpm.logging.LoggingService;
import org.jbpm.logging.log.ProcessLog;
import org.obrinix.monitoring.jbpm.message.JBPMMessage;

/**
 * jBPM's logging service: every process log that jBPM flushes is handed to MonitorServiceJBPM.
 */
public class ObrinixMonitoringService implements LoggingService {

	private static final long serialVersionUID = 1L;

	private MonitorServiceJBPM monitorService = new MonitorServiceJBPM();

	public void log(ProcessLog processLog) {
		monitorService.traceMessage(new JBPMMessage(processLog));
	}

	public void close() {
		// noop
	}
}
