package org.valvator.core;

/**
 * An interface defining methods to manage an async callback for when server status has changed
 */
public interface ServerStatusListener {

    /**
     * Called when a server status has changed.
     * @param server Status changed server
     */
    public void onServerStatusChange(MysqlServer server);
}
