package com.ibm.jsse;

import javax.net.ssl.KeyManager;

/**
 * A key manager that hands the context a manager of its own.
 */
abstract class KeyManagerWrapper implements KeyManager
{
    Object manager;
}
