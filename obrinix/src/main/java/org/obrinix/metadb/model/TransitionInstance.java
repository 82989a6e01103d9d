/*
 * Persistent audit record of one move within a ProcessInstance from a source Step to a target
 * Step, with its TransitionState, start and end dates, execution time, message id, an external
 * instance id and a warning flag. AuditDBUtils lists those of an instance that reach a given
 * target step, ordered by transitionStart then id; VariableInstance and LogJournal rows point back
 * to it.
 */
package org.obrinix.metadb.model;

import java.util.Date;

/**
 * Audit row of a token moving from one step to another.
 */
public class TransitionInstance
{
    private Long idTransitionInstance;
    private ProcessInstance processInstance;
    /**
     * Source and target are separate references; the queries in AuditDBUtils filter only on the
     * target.
     */
    private Step stepByIdStepSource;
    private Step stepByIdStepTarget;
    /**
     * Its int id is read through getIdState and can be tested with TransitionStateUtils.
     */
    private TransitionState transitionState;
    private String idMessage;
    /**
     * Primary sort key of the target-step query; rows with an equal start fall back to id order.
     */
    private Date transitionStart;
    private Date transitionEnd;
    /**
     * Boxed Long stored alongside the two dates; nothing here derives it from them.
     */
    private Long transitionExecutionTime;
    /**
     * Kept as a String, unlike the Long ids of this model.
     */
    private String idExtProcessInstance;
    /**
     * Primitive, so false unless set.
     */
    private boolean runtimeWarning;

    public Long getIdTransitionInstance()
    {
        return idTransitionInstance;
    }

    public void setIdTransitionInstance(Long idTransitionInstance)
    {
        this.idTransitionInstance = idTransitionInstance;
    }

    public ProcessInstance getProcessInstance()
    {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance)
    {
        this.processInstance = processInstance;
    }

    public Step getStepByIdStepSource()
    {
        return stepByIdStepSource;
    }

    public void setStepByIdStepSource(Step stepByIdStepSource)
    {
        this.stepByIdStepSource = stepByIdStepSource;
    }

    public Step getStepByIdStepTarget()
    {
        return stepByIdStepTarget;
    }

    public void setStepByIdStepTarget(Step stepByIdStepTarget)
    {
        this.stepByIdStepTarget = stepByIdStepTarget;
    }

    public TransitionState getTransitionState()
    {
        return transitionState;
    }

    public void setTransitionState(TransitionState transitionState)
    {
        this.transitionState = transitionState;
    }

    public String getIdMessage()
    {
        return idMessage;
    }

    public void setIdMessage(String idMessage)
    {
        this.idMessage = idMessage;
    }

    public Date getTransitionStart()
    {
        return transitionStart;
    }

    public void setTransitionStart(Date transitionStart)
    {
        this.transitionStart = transitionStart;
    }

    public Date getTransitionEnd()
    {
        return transitionEnd;
    }

    public void setTransitionEnd(Date transitionEnd)
    {
        this.transitionEnd = transitionEnd;
    }

    public Long getTransitionExecutionTime()
    {
        return transitionExecutionTime;
    }

    public void setTransitionExecutionTime(Long transitionExecutionTime)
    {
        this.transitionExecutionTime = transitionExecutionTime;
    }

    public String getIdExtProcessInstance()
    {
        return idExtProcessInstance;
    }

    public void setIdExtProcessInstance(String idExtProcessInstance)
    {
        this.idExtProcessInstance = idExtProcessInstance;
    }

    public boolean isRuntimeWarning()
    {
        return runtimeWarning;
    }

    public void setRuntimeWarning(boolean runtimeWarning)
    {
        this.runtimeWarning = runtimeWarning;
    }
}
