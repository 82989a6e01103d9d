/*
 * Static HQL and lookup helpers over the MetaDB entities; each takes an open Hibernate Session
 * that the caller owns and closes, and none begins, commits or flushes anything. Single-row
 * lookups go through uniqueResult, which throws when a query matches more than one row, so these
 * methods rely on names, codes and correlation ids being unique within what they filter on.
 * Results chain: a Process or Step fetched here can be passed to getProcessProperty or
 * getStepPropertyByName, which bind it as an entity.
 */
package org.obrinix.metadb.dbutils;

import java.util.List;

import org.hibernate.Session;
import org.obrinix.metadb.model.PoolType;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableInstance;

/**
 * Queries of MetaDB, run on the caller's session. Each gives null when nothing matches. The latest
 * version of a process is its row with the highest idProcess.
 */
public class AuditDBUtils
{
    public static ProcessInstance getProcessInstanceByIdCorrelation(Session aSession,
            String idCorrelation)
    {
        return (ProcessInstance) aSession.createQuery(
                "from ProcessInstance pi where pi.idCorrelation = :idCorrelation").setString(
                "idCorrelation", idCorrelation).uniqueResult();
    }

    /**
     * Session.get checks the session's cache before querying and returns null for an unknown id.
     */
    public static ProcessInstance getProcessInstanceById(Session aSession, long processInstanceId)
    {
        return (ProcessInstance) aSession.get(ProcessInstance.class, processInstanceId);
    }

    /**
     * Oldest first.
     */
    @SuppressWarnings("unchecked")
    public static List<TransitionInstance> getTransitionInstancesByProcessInstanceIdAndTargetStep(
            Session aSession, long processInstanceId, long targetStepId)
    {
        // The id as second sort key gives a fixed order when two transitions share a start time.
        return aSession.createQuery(
                "from TransitionInstance ti where ti.processInstance.idProcessInstance = :pi"
                        + " and ti.stepByIdStepTarget.idStep = :step"
                        + " order by ti.transitionStart, ti.idTransitionInstance").setLong("pi",
                processInstanceId).setLong("step", targetStepId).list();
    }

    @SuppressWarnings("unchecked")
    public static List<VariableInstance> getAllProcessInstanceVariableInstances(Session aSession,
            long processInstanceId)
    {
        // No order by, so the list comes in whatever order the database returns.
        return aSession.createQuery(
                "from VariableInstance vi where vi.processInstance.idProcessInstance = :pi")
                .setLong("pi", processInstanceId).list();
    }

    public static Step getStepByName(Session aSession, String namespace, String stepName)
    {
        return (Step) aSession.createQuery(
                "from Step s where s.process.namespace = :namespace and s.name = :name").setString(
                "namespace", namespace).setString("name", stepName).uniqueResult();
    }

    /**
     * Matches across every process and version, so a step name present in two definitions makes
     * uniqueResult throw; the namespace overload narrows this.
     */
    public static Step getStepByName(Session aSession, String stepName)
    {
        return (Step) aSession.createQuery("from Step s where s.name = :name").setString("name",
                stepName).uniqueResult();
    }

    public static Property getProcessProperty(Session aSession, Process process, String code)
    {
        // The Process is bound as an entity; two PropertyProcess rows with the same code for it
        // make uniqueResult throw.
        return (Property) aSession.createQuery(
                "select pp.property from PropertyProcess pp where pp.process = :process"
                        + " and pp.property.code = :code").setEntity("process", process).setString(
                "code", code).uniqueResult();
    }

    public static Property getStepPropertyByName(Session aSession, Step step, String code)
    {
        return (Property) aSession.createQuery(
                "select ps.property from PropertyStep ps where ps.step = :step"
                        + " and ps.property.code = :code").setEntity("step", step).setString(
                "code", code).uniqueResult();
    }

    /**
     * Null both when no process has the name and when the latest one has no version set.
     */
    public static String getCurrentProcessVersion(String processName, Session aSession)
    {
        Process process = getLastDefinitionForProcess(aSession, processName);
        return (process == null) ? null : process.getProcessVersion();
    }

    public static Process getProcessByNameAndVersion(Session aSession, String processName,
            String processVersion)
    {
        return (Process) aSession.createQuery(
                "from Process p where p.name = :name and p.processVersion = :version").setString(
                "name", processName).setString("version", processVersion).uniqueResult();
    }

    public static Process getLastDefinitionForProcess(Session aSession, String processName)
    {
        // setMaxResults(1) keeps only the first row, so uniqueResult cannot throw here; with rows
        // of ids 3 and 7 for the name, the one with id 7 is returned.
        return (Process) aSession.createQuery(
                "from Process p where p.name = :name order by p.idProcess desc").setString("name",
                processName).setMaxResults(1).uniqueResult();
    }

    public static PoolType getPoolTypeByName(Session aSession, String name)
    {
        return (PoolType) aSession.createQuery("from PoolType pt where pt.name = :name").setString(
                "name", name).uniqueResult();
    }
}
