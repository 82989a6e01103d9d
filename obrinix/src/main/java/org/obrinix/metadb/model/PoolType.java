/*
 * Named pool category, found by name through AuditDBUtils.getPoolTypeByName, whose uniqueResult
 * throws if two rows share a name.
 */
package org.obrinix.metadb.model;

/**
 * Type of a pool of linked process instances.
 */
public class PoolType
{
    private Long idPoolType;
    private String name;

    public Long getIdPoolType()
    {
        return idPoolType;
    }

    public void setIdPoolType(Long idPoolType)
    {
        this.idPoolType = idPoolType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
