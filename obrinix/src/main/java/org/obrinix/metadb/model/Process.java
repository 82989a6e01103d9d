/*
 * Persistent process definition holding its steps and properties; AuditDBUtils selects one by name
 * and version, or the latest by highest idProcess.
 */
package org.obrinix.metadb.model;

import java.util.Set;

/**
 * A process definition of MetaDB: one row per name and version.
 */
public class Process
{
    /**
     * Also the ordering key for the latest definition: getLastDefinitionForProcess returns the row
     * of a name with the largest value.
     */
    private Long idProcess;
    private String name;
    /**
     * Scopes the namespace overload of AuditDBUtils.getStepByName.
     */
    private String namespace;
    private String processVersion;
    /**
     * Other side of Step.process; the setters on either side do not update the other.
     */
    private Set<Step> steps;
    /**
     * getProcessProperty queries PropertyProcess rows directly rather than walking this set.
     */
    private Set<PropertyProcess> propertyProcesses;

    public Long getIdProcess()
    {
        return idProcess;
    }

    public void setIdProcess(Long idProcess)
    {
        this.idProcess = idProcess;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public String getProcessVersion()
    {
        return processVersion;
    }

    public void setProcessVersion(String processVersion)
    {
        this.processVersion = processVersion;
    }

    public Set<Step> getSteps()
    {
        return steps;
    }

    public void setSteps(Set<Step> steps)
    {
        this.steps = steps;
    }

    public Set<PropertyProcess> getPropertyProcesses()
    {
        return propertyProcesses;
    }

    public void setPropertyProcesses(Set<PropertyProcess> propertyProcesses)
    {
        this.propertyProcesses = propertyProcesses;
    }
}
