package org.obrinix.workflow.api;

/**
 * A workflow engine: the entry point to its control and query APIs.
 */
public interface IProcessEngine
{
    IControlAPI getControlAPI();

    IControlExtendedAPI getControlExtendedAPI();

    IQueryAPI getQueryAPI();

    /**
     * Stops what the engine has started.
     */
    void stop();
}
