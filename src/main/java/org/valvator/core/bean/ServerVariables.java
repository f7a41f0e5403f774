/*
 * Holds one reading of a server: when it began, plus the variables and status maps as read.
 * MysqlServer passes it to its variables listeners, and DataRecorder merges the two maps into a
 * copy before evaluating formulas.
 */
package org.valvator.core.bean;

import java.util.Date;
import java.util.Map;

import org.valvator.core.MysqlServer;

/**
 * The global variables and the global status of a server, as read at one time.
 */
public class ServerVariables {

    private MysqlServer server;
    private Date date;
    /**
     * Values stay strings whether numeric or not; FormulaParser parses them only when a formula
     * needs them.
     */
    private Map<String, String> serverVariables;
    private Map<String, String> statusVariables;

    public ServerVariables(MysqlServer server, Date date, Map<String, String> serverVariables,
        Map<String, String> statusVariables) {
        this.server = server;
        this.date = date;
        this.serverVariables = serverVariables;
        this.statusVariables = statusVariables;
    }

    public MysqlServer getServer() {
        return server;
    }

    /**
     * @return when the values were read
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return SHOW GLOBAL VARIABLES, name to value
     */
    public Map<String, String> getServerVariables() {
        return serverVariables;
    }

    /**
     * @return SHOW GLOBAL STATUS, name to value
     */
    public Map<String, String> getStatusVariables() {
        return statusVariables;
    }
}
