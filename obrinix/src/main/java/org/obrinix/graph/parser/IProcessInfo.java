package org.obrinix.graph.parser;

/**
 * Describes the steps of a process.
 */
public interface IProcessInfo
{
    StepInfo getStepInfo(String stepName);

    SubProcessInfo getSubProcessInfo(String stepName);
}
