/*
 * Answers the graph parser's step and subprocess questions from MetaDB, using one Hibernate
 * session supplied by the caller. Steps are looked up by full name through AuditDBUtils. A step's
 * execution state comes from the TransitionInstance rows of one process instance, queried by
 * source or target step in start order. The session is never opened or closed here, so the caller
 * must keep it open while the object is in use.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.obrinix.graph.parser.IProcessInfo;
import org.obrinix.graph.parser.StepInfo;
import org.obrinix.graph.parser.SubProcessInfo;
import org.obrinix.metadb.base.TransitionStateUtils;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;

public class ProcessInfo
    implements IProcessInfo
{

    /**
     * Shared by every query in the class; its lifetime belongs to the caller.
     */
    private Session aSession;

    public ProcessInfo(Session session)
    {
        aSession = session;
    }

    /**
     * Compute the execution state of a step/task from its transition instances.
     *
     * @param stepName
     * @param processInstanceID
     * @return the step/task state.
     */
    public int getExecutionStateInstanceService(String stepName, long processInstanceID)
    {
        int prevStatus = -1;

        Step aStep = AuditDBUtils.getStepByName(aSession, stepName);
        // A step that MetaDB does not hold has no transitions either.
        if (aStep == null)
        {
            return prevStatus;
        }
        List<TransitionInstance> transitionInstanceList = null;
        // A start step is only left, never entered, so its state depends on whether any transition
        // has it as source: -2 if at least one exists, -1 if none.
        if (aStep.isIsStart())
        {
            transitionInstanceList = getSourceTransitionInstance(aSession, aStep
                    .getIdStep(), processInstanceID);
            if ((transitionInstanceList != null) && transitionInstanceList.size() > 0)
            {
                return -2;
            }
            else
            {
                return -1;
            }
        }
        else
        {
            transitionInstanceList = getTransitionInstance(aSession, aStep.getIdStep(),
                    processInstanceID);
            prevStatus = -1;
            // Keeps the lowest code seen: active lowers to -3, done to -2, and done with a runtime
            // warning to -4. For example, done gives -2, then active gives -3, then done with
            // warning gives -4, so -4 is returned.
            for (TransitionInstance transitionInstance : transitionInstanceList)
            {
                int state = transitionInstance.getTransitionState().getIdState();
                // prevStatus never drops below -4, so the first fault transition returns -5 at
                // once, whatever came before.
                if (TransitionStateUtils.isFaultState(state) && (prevStatus > -5))
                {
                    return -5;
                }
                if (TransitionStateUtils.isActiveState(state) && (prevStatus > -3))
                {
                    prevStatus = -3;

                }
                if (TransitionStateUtils.isDoneState(state))
                {
                    // A plain done after an active or warned transition leaves the lower code in
                    // place.
                    if (transitionInstance.isRuntimeWarning() && (prevStatus > -4))
                    {
                        prevStatus = -4;
                    }
                    else if (prevStatus > -2)
                    {
                        prevStatus = -2;
                    }
                }
            }
        }
        return prevStatus;
    }

    /**
     * Transitions entering the step within the process instance, oldest first.
     */
    private static List<TransitionInstance> getTransitionInstance(
            Session session,
            Long stepId,
            long processInstanceID) throws HibernateException
    {
        Criteria criteria = session.createCriteria(TransitionInstance.class);
        criteria.add(Expression.eq("stepByIdStepTarget.idStep", stepId));
        criteria.add(Expression.eq("processInstance.idProcessInstance", processInstanceID));
        criteria.addOrder(Order.asc("transitionStart"));
        return criteria.list();
    }

    /**
     * Same as getTransitionInstance but matches the step as the transition's source.
     */
    private static List<TransitionInstance> getSourceTransitionInstance(
            Session session,
            long stepId,
            long processInstanceID) throws HibernateException
    {
        Criteria criteria = session.createCriteria(TransitionInstance.class);
        criteria.add(Expression.eq("stepByIdStepSource.idStep", stepId));
        criteria.add(Expression.eq("processInstance.idProcessInstance", processInstanceID));
        criteria.addOrder(Order.asc("transitionStart"));
        return criteria.list();
    }

    @Override
    public StepInfo getStepInfo(String stepName)
    {
        Step step = AuditDBUtils.getStepByName(aSession, stepName);
        if (step != null)
        {
            // The id is passed as text, and the third argument is always null here.
            return new StepInfo(step.getIdStep().toString(), step.getName(), null,
                    step.getState(), step.isIsStart());
        }
        return null;
    }

    @Override
    public SubProcessInfo getSubProcessInfo(String stepName)
    {
        Step step = AuditDBUtils.getStepByName(aSession, stepName);
        if (step == null)
        {
            return null;
        }
        Set<PropertyStep> propertySet = step.getPropertySteps();
        // The first property with code "SubProcess" that the set's iterator yields wins; its value
        // is the name of the subprocess.
        for (PropertyStep propertyStep : propertySet)
        {
            if (propertyStep.getProperty().getCode().equals("SubProcess"))
            {
                String processName = propertyStep.getProperty().getValue();
                // The subquery takes the highest idProcess among processes with that name, so the
                // main query picks that single row as the latest definition.
                DetachedCriteria lastVersion = DetachedCriteria.forClass(
                        org.obrinix.metadb.model.Process.class).add(Property.forName("name").eq(
                                processName)).setProjection(Property.forName("idProcess").max());

                Criteria criteria = aSession.createCriteria(
                        org.obrinix.metadb.model.Process.class, "process").add(
                        Property.forName("name").eq(processName)).add(
                        Property.forName("idProcess").eq(lastVersion));
                org.obrinix.metadb.model.Process process = (org.obrinix.metadb.model.Process) criteria
                        .uniqueResult();
                return new SubProcessInfo(process.getIdProcess(), processName);
            }
        }
        return null;
    }
}
