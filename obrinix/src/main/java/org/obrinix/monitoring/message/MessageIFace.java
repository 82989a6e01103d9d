package org.obrinix.monitoring.message;

/**
 * A message handed to a monitor service to be traced.
 */
public interface MessageIFace {
}
