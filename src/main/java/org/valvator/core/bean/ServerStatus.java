package org.valvator.core.bean;

/**
 * This enum abstracts the three different server statuses:
 * <ul>
 * <li><b>DISCONNECTED</b>: Server is disconnected</li>
 * <li><b>CONNECTED</b>: Server is ok, no errors detected</li>
 * <li><b>ERROR</b>: Server is in error</li>
 * </ul>
 */
public enum ServerStatus {
    /**
     * Three states; a server is in exactly one of them.
     */
    DISCONNECTED, CONNECTED, ERROR
}
