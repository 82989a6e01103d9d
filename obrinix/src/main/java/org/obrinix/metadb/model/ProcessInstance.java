/*
 * Persistent audit record of one process instance: it points to its Process definition, a parent
 * instance, a pool and its execution state, and carries start and end dates, a numeric state and
 * an execution time. AuditDBUtils finds it by id or by idCorrelation.
 */
package org.obrinix.metadb.model;

import java.util.Date;

/**
 * Audit row of a process instance; idCorrelation ties it to the jBPM instance.
 */
public class ProcessInstance
{
    private Long idProcessInstance;
    private Process process;
    /**
     * Refers to another ProcessInstance, so instances can form a chain of parents.
     */
    private ProcessInstance parentProcessInstance;
    /**
     * Other side of PoolInstance.processInstances; the two are not kept in step by these setters.
     */
    private PoolInstance poolInstance;
    /**
     * Separate from the Integer state field below; the two are set independently.
     */
    private ProcessExecutionState processExecutionState;
    /**
     * getProcessInstanceByIdCorrelation fetches by uniqueResult, so more than one row with the
     * same value makes that lookup throw.
     */
    private String idCorrelation;
    private Date startdate;
    private Date enddate;
    private Integer state;
    /**
     * Boxed Long; its unit is not fixed by this class.
     */
    private Long executionTime;

    public Long getIdProcessInstance()
    {
        return idProcessInstance;
    }

    public void setIdProcessInstance(Long idProcessInstance)
    {
        this.idProcessInstance = idProcessInstance;
    }

    public Process getProcess()
    {
        return process;
    }

    public void setProcess(Process process)
    {
        this.process = process;
    }

    public ProcessInstance getParentProcessInstance()
    {
        return parentProcessInstance;
    }

    public void setParentProcessInstance(ProcessInstance parentProcessInstance)
    {
        this.parentProcessInstance = parentProcessInstance;
    }

    public PoolInstance getPoolInstance()
    {
        return poolInstance;
    }

    public void setPoolInstance(PoolInstance poolInstance)
    {
        this.poolInstance = poolInstance;
    }

    public ProcessExecutionState getProcessExecutionState()
    {
        return processExecutionState;
    }

    public void setProcessExecutionState(ProcessExecutionState processExecutionState)
    {
        this.processExecutionState = processExecutionState;
    }

    public String getIdCorrelation()
    {
        return idCorrelation;
    }

    public void setIdCorrelation(String idCorrelation)
    {
        this.idCorrelation = idCorrelation;
    }

    public Date getStartdate()
    {
        return startdate;
    }

    public void setStartdate(Date startdate)
    {
        this.startdate = startdate;
    }

    public Date getEnddate()
    {
        return enddate;
    }

    public void setEnddate(Date enddate)
    {
        this.enddate = enddate;
    }

    public Integer getState()
    {
        return state;
    }

    public void setState(Integer state)
    {
        this.state = state;
    }

    public Long getExecutionTime()
    {
        return executionTime;
    }

    public void setExecutionTime(Long executionTime)
    {
        this.executionTime = executionTime;
    }
}
