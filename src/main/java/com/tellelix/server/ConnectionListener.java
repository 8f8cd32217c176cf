package com.tellelix.server;

/**
 * Marker interface with no methods; implementers take on no obligations.
 */
public interface ConnectionListener {
}
