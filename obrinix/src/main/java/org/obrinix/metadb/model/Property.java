/*
 * Persistent code and value pair, attached to processes through PropertyProcess and to steps
 * through PropertyStep.
 */
package org.obrinix.metadb.model;

/**
 * A property: a code and its value.
 */
public class Property
{
    private Long idProperty;
    /**
     * The key the AuditDBUtils property lookups filter on; value is kept as a String.
     */
    private String code;
    private String value;

    public Long getIdProperty()
    {
        return idProperty;
    }

    public void setIdProperty(Long idProperty)
    {
        this.idProperty = idProperty;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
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
