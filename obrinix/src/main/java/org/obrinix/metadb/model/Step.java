/*
 * Persistent step of one Process, carrying a start flag, an Integer state and its property links;
 * StepInfo has matching name, state and start fields.
 */
package org.obrinix.metadb.model;

import java.util.Set;

/**
 * A node of a process definition, named by ProcessEngine.getStepLocalNamePart.
 */
public class Step
{
    /**
     * Filtered on by AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep as the
     * target step id.
     */
    private Long idStep;
    private Process process;
    /**
     * Looked up by getStepByName, alone or within a process namespace.
     */
    private String name;
    /**
     * Primitive, so it defaults to false; the accessor pair is isIsStart and setIsStart.
     */
    private boolean isStart;
    private Integer state;
    private Set<PropertyStep> propertySteps;

    public Long getIdStep()
    {
        return idStep;
    }

    public void setIdStep(Long idStep)
    {
        this.idStep = idStep;
    }

    public Process getProcess()
    {
        return process;
    }

    public void setProcess(Process process)
    {
        this.process = process;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isIsStart()
    {
        return isStart;
    }

    public void setIsStart(boolean isStart)
    {
        this.isStart = isStart;
    }

    public Integer getState()
    {
        return state;
    }

    public void setState(Integer state)
    {
        this.state = state;
    }

    public Set<PropertyStep> getPropertySteps()
    {
        return propertySteps;
    }

    public void setPropertySteps(Set<PropertyStep> propertySteps)
    {
        this.propertySteps = propertySteps;
    }
}
