package org.obrinix.workflow.api;

/**
 * Moves tokens of a process instance outside its normal flow.
 */
public interface IControlExtendedAPI
{
    boolean areNodesOnSameToken(long processInstanceId, String sourceTaskName, String destTaskName);

    void forceToken(long processInstanceId, String sourceTaskName, String destTaskName);

    void forceToken(long processInstanceId, String destTaskName);
}
