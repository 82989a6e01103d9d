/*
 * Persistent name and text value of a variable for one ProcessInstance, tied to the
 * TransitionInstance it was traced on; AuditDBUtils returns all of an instance's rows unordered.
 */
package org.obrinix.metadb.model;

/**
 * Last traced value of a process instance variable, as text.
 */
public class VariableInstance
{
    private Long idVariableInstance;
    private ProcessInstance processInstance;
    /**
     * A second path to the process instance runs through this transition's getProcessInstance; the
     * two references are set separately.
     */
    private TransitionInstance transitionInstance;
    private String name;
    /**
     * Text only; any conversion to and from a typed value happens outside this class.
     */
    private String value;

    /**
     * No-argument form; it leaves every field null.
     */
    public VariableInstance()
    {
    }

    /**
     * Sets all but the id, which this constructor leaves null.
     */
    public VariableInstance(ProcessInstance processInstance, TransitionInstance transitionInstance,
            String name, String value)
    {
        this.processInstance = processInstance;
        this.transitionInstance = transitionInstance;
        this.name = name;
        this.value = value;
    }

    public Long getIdVariableInstance()
    {
        return idVariableInstance;
    }

    public void setIdVariableInstance(Long idVariableInstance)
    {
        this.idVariableInstance = idVariableInstance;
    }

    public ProcessInstance getProcessInstance()
    {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance)
    {
        this.processInstance = processInstance;
    }

    public TransitionInstance getTransitionInstance()
    {
        return transitionInstance;
    }

    public void setTransitionInstance(TransitionInstance transitionInstance)
    {
        this.transitionInstance = transitionInstance;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
