/*
 * Persistent link row between one Step and one Property, read by
 * AuditDBUtils.getStepPropertyByName; the same code twice for one step makes its uniqueResult
 * throw.
 */
package org.obrinix.metadb.model;

/**
 * Gives a property to a step.
 */
public class PropertyStep
{
    private Long idPropertyStep;
    /**
     * Points back to the step whose propertySteps set holds this row; the setters do not sync the
     * two sides.
     */
    private Step step;
    private Property property;

    public Long getIdPropertyStep()
    {
        return idPropertyStep;
    }

    public void setIdPropertyStep(Long idPropertyStep)
    {
        this.idPropertyStep = idPropertyStep;
    }

    public Step getStep()
    {
        return step;
    }

    public void setStep(Step step)
    {
        this.step = step;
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
