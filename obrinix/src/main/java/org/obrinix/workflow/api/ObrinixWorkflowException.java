package org.obrinix.workflow.api;

/**
 * Thrown by the workflow API when an operation cannot be carried out.
 */
public class ObrinixWorkflowException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ObrinixWorkflowException(String message)
    {
        super(message);
    }

    public ObrinixWorkflowException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
