package com.tellelix.server;

/**
 * Told by PermissionManager when permission state may have changed.
 */
public interface UpdateCallback {
    void triggerRefresh();
}
