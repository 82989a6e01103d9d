/*
 * Persistent pool grouping process instances of one PoolType under a uniquePoolInstanceKey.
 */
package org.obrinix.metadb.model;

import java.util.Set;

/**
 * A pool of linked process instances.
 */
public class PoolInstance
{
    private Long idPoolInstance;
    private PoolType poolType;
    /**
     * Kept as a String; nothing in this class checks that it is unique.
     */
    private String uniquePoolInstanceKey;
    /**
     * Other side of ProcessInstance.poolInstance; the plain setters here and there do not update
     * each other, so code changing membership in memory must set both sides.
     */
    private Set<ProcessInstance> processInstances;

    public Long getIdPoolInstance()
    {
        return idPoolInstance;
    }

    public void setIdPoolInstance(Long idPoolInstance)
    {
        this.idPoolInstance = idPoolInstance;
    }

    public PoolType getPoolType()
    {
        return poolType;
    }

    public void setPoolType(PoolType poolType)
    {
        this.poolType = poolType;
    }

    public String getUniquePoolInstanceKey()
    {
        return uniquePoolInstanceKey;
    }

    public void setUniquePoolInstanceKey(String uniquePoolInstanceKey)
    {
        this.uniquePoolInstanceKey = uniquePoolInstanceKey;
    }

    public Set<ProcessInstance> getProcessInstances()
    {
        return processInstances;
    }

    public void setProcessInstances(Set<ProcessInstance> processInstances)
    {
        this.processInstances = processInstances;
    }
}
