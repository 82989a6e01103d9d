package org.obrinix.metadb.base;

import org.obrinix.metadb.model.ProcessExecutionState;

/**
 * The execution states of a process instance, as seeded in MetaDB.
 */
public class ProcessExecutionStateConstants
{
    public static final ProcessExecutionState NORMAL_EXECUTION_INSTANCE = new ProcessExecutionState(0L);

    public static final ProcessExecutionState STOP_EXECUTION_INSTANCE = new ProcessExecutionState(1L);
}
