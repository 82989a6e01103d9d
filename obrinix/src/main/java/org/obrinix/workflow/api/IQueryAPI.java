/*
 * Looks up a process instance by the id that callers hold.
 */
package org.obrinix.workflow.api;

/**
 * Reads process instances.
 */
public interface IQueryAPI
{
    ProcessInstance getProcessInstanceById(long processInstanceId);
}
