/*
 * Named management requests, looked up by their exact uppercase names.
 */
package com.veldetia.cc.event.engine;

public enum ManagementCommand {
    CLEAN_SHUTDOWN,
    DIRTY_SHUTDOWN,
    RECONFIG,
    STATUS;
    
    /**
     * Case-sensitive match on the constant name. It returns null rather than throwing for unknown
     * or null input.
     */
    public static ManagementCommand parse(String commandStr) {
        for (ManagementCommand c : values()) {
            if (c.name().equals(commandStr)) {
                return c;
            }
        }
        return null;
    }
}
