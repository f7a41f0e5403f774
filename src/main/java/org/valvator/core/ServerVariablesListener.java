package org.valvator.core;

import org.valvator.core.bean.ServerVariables;

/**
 * An interface defining methods to manage an async callback for when a ServerVariables
 * object is populated.
 */
public interface ServerVariablesListener {

    /**
     * Called when the server variables have been downloaded.
     * @param variables Instance of {@link ServerVariables} populated with variables
     */
    public void onServerVariablesDownloaded(ServerVariables variables);
}
