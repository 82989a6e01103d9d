/*
 * Declares the control operations over process instances: all but the startByProcessName overloads
 * take one or two long instance ids, and startByProcessName returns such an id for the rest. Task
 * operations name the task by String or by long id, the ByActor forms add a leading actor id, and
 * the status forms add a task status. Variables travel as Variable arrays or singly as a name with
 * an Object value, at global or task scope.
 */
package org.obrinix.workflow.api;

/**
 * Starts process instances and drives their tasks and variables. Process instance ids are those
 * of the audit database.
 */
public interface IControlAPI
{
    void abort(long processInstanceId);

    void restart(long processInstanceId);

    void stopOnAutomaticTask(long processInstanceId, boolean stop);

    /**
     * The String and long overloads name a task by its name or by its id; the same split recurs in
     * the status, actor, start and completion methods.
     */
    void executeTask(long processInstanceId, String taskName, Variable[] vars);

    void executeTask(long processInstanceId, long taskId, Variable[] vars);

    void executeTaskWithStatus(long processInstanceId, String taskName, String taskStatus,
            Variable[] vars);

    void executeTaskWithStatus(long processInstanceId, long taskId, String taskStatus,
            Variable[] vars);

    void executeTaskByActor(String actorId, long processInstanceId, long taskId, Variable[] vars);

    void executeTaskByActor(String actorId, long processInstanceId, String taskName, Variable[] vars);

    void startTask(long processInstanceId, long taskId, Variable[] vars);

    void startTask(long processInstanceId, String taskName, Variable[] vars);

    void startTaskByActor(String actorId, long processInstanceId, long taskId, Variable[] vars);

    void startTaskByActor(String actorId, long processInstanceId, String taskName, Variable[] vars);

    void rejectTask(long processInstanceId, long taskId);

    /**
     * The interface sets no range for completionPercentage.
     */
    void advanceTaskCompletion(long processInstanceId, long taskId, int completionPercentage);

    void advanceTaskCompletion(long processInstanceId, String taskName, int completionPercentage);

    Variable[] getGlobalVariables(long processInstanceId);

    Variable getGlobalVariable(long processInstanceId, String variableName);

    void setGlobalVariable(long processInstanceId, String variableName, Object variableValue);

    void setGlobalVariables(long processInstanceId, Variable[] variables);

    /**
     * Task variables are addressed by task name only; no task-id overload exists.
     */
    Variable[] getTaskVariables(long processInstanceId, String taskName);

    Variable getTaskVariable(long processInstanceId, String taskName, String variableName);

    void setTaskVariable(long processInstanceId, String taskName, String variableName,
            Object variableValue);

    void setTaskVariables(long processInstanceId, String taskName, Variable[] variables);

    /**
     * Boxed return; unboxing it into the long ids taken elsewhere fails if it is null.
     */
    Long startByProcessName(String processName);

    Long startByProcessName(String processName, Variable[] vars);

    void linkProcesses(long firstProcessInstanceId, long secondProcessInstanceId);
}
