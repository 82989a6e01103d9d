package org.obrinix.graph.parser;

/**
 * The process that a step starts as a sub-process.
 */
public class SubProcessInfo
{
    private Long idProcess;
    private String processName;

    public SubProcessInfo(Long idProcess, String processName)
    {
        this.idProcess = idProcess;
        this.processName = processName;
    }

    public Long getIdProcess()
    {
        return idProcess;
    }

    public String getProcessName()
    {
        return processName;
    }
}
