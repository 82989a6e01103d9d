/*
 * Persistent journal entry: a name and a text log, dated by datelog and tied to one
 * TransitionInstance and the TransitionState recorded with it.
 */
package org.obrinix.metadb.model;

import java.util.Date;

/**
 * Journal entry of a variable value traced on a transition.
 */
public class LogJournal
{
    private Long idLogJournal;
    private String name;
    /**
     * Owning transition; the entry has no direct link to a process instance, which is reached
     * through TransitionInstance.getProcessInstance.
     */
    private TransitionInstance transitionInstance;
    /**
     * Held as an entity, unlike idLogJournalType, which is a bare id with no entity behind it in
     * this class; TransitionStateCache can supply shared instances by id.
     */
    private TransitionState transitionState;
    /**
     * A mutable java.util.Date; the getter and setter pass the same instance through.
     */
    private Date datelog;
    private String log;
    private Long idLogJournalType;

    public Long getIdLogJournal()
    {
        return idLogJournal;
    }

    public void setIdLogJournal(Long idLogJournal)
    {
        this.idLogJournal = idLogJournal;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public TransitionInstance getTransitionInstance()
    {
        return transitionInstance;
    }

    public void setTransitionInstance(TransitionInstance transitionInstance)
    {
        this.transitionInstance = transitionInstance;
    }

    public TransitionState getTransitionState()
    {
        return transitionState;
    }

    public void setTransitionState(TransitionState transitionState)
    {
        this.transitionState = transitionState;
    }

    public Date getDatelog()
    {
        return datelog;
    }

    public void setDatelog(Date datelog)
    {
        this.datelog = datelog;
    }

    public String getLog()
    {
        return log;
    }

    public void setLog(String log)
    {
        this.log = log;
    }

    public Long getIdLogJournalType()
    {
        return idLogJournalType;
    }

    public void setIdLogJournalType(Long idLogJournalType)
    {
        this.idLogJournalType = idLogJournalType;
    }
}
