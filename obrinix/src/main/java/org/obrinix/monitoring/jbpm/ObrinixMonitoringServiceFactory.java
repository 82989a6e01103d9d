/*
 * Gives jBPM a new ObrinixMonitoringService on each openService call; close does nothing.
 */
package org.obrinix.monitoring.jbpm;

import org.jbpm.svc.Service;
import org.jbpm.svc.ServiceFactory;

public class ObrinixMonitoringServiceFactory implements ServiceFactory {

    public void close() {
        // noop
    }

    public Service openService() {
        return new ObrinixMonitoringService();
    }

}
