package org.obrinix.metadb.model;

/**
 * State of a transition instance (see TransitionStateUtils).
 */
public class TransitionState
{
    private int idState;

    public int getIdState()
    {
        return idState;
    }

    public void setIdState(int idState)
    {
        this.idState = idState;
    }
}
