package org.obrinix.metadb.base;

/**
 * The transition states seeded in MetaDB: 21 active, 22 done, 23 fault.
 */
public class TransitionStateUtils
{
    public static boolean isActiveState(int idState)
    {
        return idState == 21;
    }

    public static boolean isDoneState(int idState)
    {
        return idState == 22;
    }

    public static boolean isFaultState(int idState)
    {
        return idState == 23;
    }
}
