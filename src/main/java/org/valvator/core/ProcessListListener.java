package org.valvator.core;

import org.valvator.core.bean.ProcessList;

/**
 * An interface defining methods to manage an async callback for when a process list
 * result set is generated.
 */
public interface ProcessListListener {

    /**
     * Called when a process list request is completed
     * @param processList Instance of a filled processlist
     */
    public abstract void onProcessListGenerated(ProcessList processList);
}
