/*
 * Returns javax.net.debug's value, or null if it is unset, for running under
 * AccessController.doPrivileged.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

/**
 * Reads the javax.net.debug property.
 */
final class DebugPropertyAction implements PrivilegedAction<String>
{
    public String run()
    {
        return System.getProperty("javax.net.debug");
    }
}
