package org.obrinix.workflow.api;

/**
 * A named variable of a process instance or of one of its tasks.
 */
public class Variable
{
    private String name;
    private Object value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
