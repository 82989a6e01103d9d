/*
 * Persistent execution state known only by its id; ProcessExecutionStateConstants builds ids 0 and
 * 1 with the one-argument constructor.
 */
package org.obrinix.metadb.model;

/**
 * Execution state of a process instance (see ProcessExecutionStateConstants).
 */
public class ProcessExecutionState
{
    /**
     * No equals override, so compare ids, not instances, against the constants.
     */
    private Long idProcessExecutionState;

    public ProcessExecutionState()
    {
    }

    public ProcessExecutionState(Long idProcessExecutionState)
    {
        this.idProcessExecutionState = idProcessExecutionState;
    }

    public Long getIdProcessExecutionState()
    {
        return idProcessExecutionState;
    }

    public void setIdProcessExecutionState(Long idProcessExecutionState)
    {
        this.idProcessExecutionState = idProcessExecutionState;
    }
}
