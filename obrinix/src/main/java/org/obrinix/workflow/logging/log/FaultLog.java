package org.obrinix.workflow.logging.log;

import org.jbpm.graph.log.ActionLog;

/**
 * jBPM process log of a fault: the exception, and the process and node where it happened.
 */
public class FaultLog extends ActionLog
{
    private static final long serialVersionUID = 1L;

    private long processId;
    private String processName;
    private String nodeName;

    public void setProcessId(long processId)
    {
        this.processId = processId;
    }

    public void setProcessName(String processName)
    {
        this.processName = processName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }
}
