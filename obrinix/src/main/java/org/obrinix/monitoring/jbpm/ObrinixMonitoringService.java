package org.obrinix.monitoring.jbpm;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jbpm.logging.LoggingService;
import org.jbpm.logging.log.ProcessLog;
import org.obrinix.monitoring.jbpm.message.JBPMMessage;

/**
 * jBPM's logging service: every process log that jBPM flushes is handed to MonitorServiceJBPM.
 * jBPM opens one service per context and flushes all the logs of an instance each time the
 * instance is saved, so a log already handed on in this context is not handed on again.
 */
public class ObrinixMonitoringService implements LoggingService {

	private static final long serialVersionUID = 1L;

	private MonitorServiceJBPM monitorService = new MonitorServiceJBPM();

	private Set<ProcessLog> tracedLogs = Collections
			.newSetFromMap(new IdentityHashMap<ProcessLog, Boolean>());

	public void log(ProcessLog processLog) {
		if (tracedLogs.add(processLog)) {
			monitorService.traceMessage(new JBPMMessage(processLog));
		}
	}

	public void close() {
		// noop
	}
}
