/*
 * Answers a process-instance query by opening a Hibernate session from ProcessEngine, loading the
 * MetaDB audit row for the id through AuditDBUtils and copying from it into a new ProcessInstance;
 * the session is closed in a finally block whether the lookup returns or throws.
 */
package org.obrinix.workflow.api.jbpm;

import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.workflow.api.IQueryAPI;
import org.obrinix.workflow.api.ProcessInstance;

/**
 * Reads process instances from MetaDB.
 */
public class QueryAPI
    implements IQueryAPI
{
    public QueryAPI(JbpmConfiguration jbpmConfiguration, ProcessEngine jbpmEngine)
    {
        // Everything read here comes from MetaDB, through ProcessEngine's sessions.
    }

    @Override
    public ProcessInstance getProcessInstanceById(long processInstanceId)
    {
        Session aSession = ProcessEngine.getSession();
        try
        {
            org.obrinix.metadb.model.ProcessInstance metaDBProcessInstance = AuditDBUtils
                    .getProcessInstanceById(aSession, processInstanceId);
            ProcessInstance processInstance = new ProcessInstance();
            // Only the name of the row's process is copied; no other field of the returned object
            // is set here.
            processInstance.setName(metaDBProcessInstance.getProcess().getName());
            return processInstance;
        }
        finally
        {
            aSession.close();
        }
    }
}
