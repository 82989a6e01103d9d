package org.obrinix.workflow.api;

/**
 * A process instance as the API hands it out.
 */
public class ProcessInstance
{
    /**
     * Name of the instance's process.
     */
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
