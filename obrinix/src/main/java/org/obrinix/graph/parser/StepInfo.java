/*
 * Holds one step's description for IProcessInfo.getStepInfo: the constructor sets all five fields
 * and only getters follow, so nothing in the class changes them afterwards.
 */
package org.obrinix.graph.parser;

/**
 * Description of a step.
 */
public class StepInfo
{
    private String id;
    private String name;
    private String description;
    /**
     * Boxed, so it may be null where no state is given.
     */
    private Integer state;
    private boolean start;

    public StepInfo(String id, String name, String description, Integer state, boolean start)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.state = state;
        this.start = start;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Integer getState()
    {
        return state;
    }

    public boolean isStart()
    {
        return start;
    }
}
