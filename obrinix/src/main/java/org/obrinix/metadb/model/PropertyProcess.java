/*
 * Persistent link row between one Process and one Property; AuditDBUtils.getProcessProperty
 * selects its property by process and code, so the same code twice for one process makes that
 * lookup throw.
 */
package org.obrinix.metadb.model;

/**
 * Gives a property to a process.
 */
public class PropertyProcess
{
    private Long idPropertyProcess;
    private Process process;
    private Property property;

    public Long getIdPropertyProcess()
    {
        return idPropertyProcess;
    }

    public void setIdPropertyProcess(Long idPropertyProcess)
    {
        this.idPropertyProcess = idPropertyProcess;
    }

    public Process getProcess()
    {
        return process;
    }

    public void setProcess(Process process)
    {
        this.process = process;
    }

    public Property getProperty()
    {
        return property;
    }

    public void setProperty(Property property)
    {
        this.property = property;
    }
}
