/*
 * Holds one server's connection settings and, once started, runs a daemon thread. That thread
 * alternates between reading global variables and status on a fixed schedule and answering queued
 * process list requests. Its one JDBC connection is opened lazily by connect and dropped by fail
 * on any SQL error, so the next read connects anew; only the watching thread touches it. Other
 * threads reach the server only through the request queue, the listener lists and the volatile
 * status. Listeners are called on the watching thread, and status listeners hear only changes.
 */
package org.valvator.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.valvator.core.bean.ProcessList;
import org.valvator.core.bean.ServerStatus;
import org.valvator.core.bean.ServerVariables;

/**
 * A MySQL server: its connection data and, once started, a thread of its own that watches it.
 */
public class MysqlServer implements Runnable {

    /**
     * Milliseconds between two reads of the global variables and status.
     */
    private static final long REFRESH_MILLIS = 5000;

    private int id;
    private String name;
    private String host;
    private int port;
    private String username;
    private String password;

    /**
     * volatile because the watching thread writes it while other threads read it through
     * getStatus.
     */
    private volatile ServerStatus status = ServerStatus.DISCONNECTED;
    /**
     * Copy-on-write lists let listeners be added from other threads while the watching thread is
     * iterating them.
     */
    private List<ServerVariablesListener> variablesListeners =
        new CopyOnWriteArrayList<ServerVariablesListener>();
    private List<ServerStatusListener> statusListeners =
        new CopyOnWriteArrayList<ServerStatusListener>();
    /**
     * Requests wait here until the watching thread takes them; each listener queued is answered at
     * most once.
     */
    private BlockingQueue<ProcessListListener> processListRequests =
        new LinkedBlockingQueue<ProcessListListener>();
    private Thread thread;
    /**
     * Used by this server's thread only; null while not connected.
     */
    private Connection connection;

    public MysqlServer(int id, String name, String host, int port, String username, String password) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public int getId() {
        return id;
    }

    /**
     * Package access: ServersManager gives out the ids.
     */
    void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public void addServerVariablesListener(ServerVariablesListener listener) {
        variablesListeners.add(listener);
    }

    public void addServerStatusListener(ServerStatusListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Starts watching this server on its own thread; later calls do nothing.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "Server " + name);
            // As a daemon, this thread does not keep the program running once no other thread
            // does.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Asks for the process list: the listener gets it from this server's thread, or nothing when
     * it can't be read.
     */
    public void requestProcessList(ProcessListListener listener) {
        processListRequests.add(listener);
    }

    /**
     * Reads the variables every REFRESH_MILLIS and answers the process list requests in between.
     */
    @Override
    public void run() {
        // Zero makes the first pass wait no time and read the variables at once.
        long next = 0;
        while (true) {
            try {
                long wait = Math.max(0, next - System.currentTimeMillis());
                // The wait ends at the next refresh time; a request arriving earlier is answered
                // at once without moving next. For example, with 3 s left and a request after 1 s,
                // the list is read, and then the loop waits the remaining time. A null poll means
                // the deadline passed.
                ProcessListListener listener = processListRequests.poll(wait, TimeUnit.MILLISECONDS);
                if (listener != null) {
                    readProcessList(listener);
                } else {
                    // next is set before the reading, so the 5 s are measured from the start of
                    // one reading to the start of the next.
                    next = System.currentTimeMillis() + REFRESH_MILLIS;
                    readVariables();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void readVariables() {
        // The date is taken before the queries, so it marks when the reading began.
        Date date = new Date();
        try {
            Map<String, String> variables = readMap("SHOW GLOBAL VARIABLES");
            Map<String, String> statusVariables = readMap("SHOW GLOBAL STATUS");
            // Reached only when both queries succeeded, so the first good reading after a failure
            // sets the status back to CONNECTED.
            setStatus(ServerStatus.CONNECTED);
            ServerVariables vars = new ServerVariables(this, date, variables, statusVariables);
            // Listeners run on this thread, so a slow listener delays the next reading and any
            // queued requests.
            for (ServerVariablesListener listener : variablesListeners) {
                listener.onServerVariablesDownloaded(vars);
            }
        } catch (SQLException e) {
            fail(e);
        }
    }

    private Map<String, String> readMap(String sql) throws SQLException {
        Map<String, String> map = new HashMap<String, String>();
        // The statement and result set are closed each time, while the connection stays open for
        // the next query.
        try (Statement statement = connect().createStatement();
            ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                // The first column holds the name and the second the value.
                map.put(rs.getString(1), rs.getString(2));
            }
        }
        return map;
    }

    private void readProcessList(ProcessListListener listener) {
        Date date = new Date();
        try (Statement statement = connect().createStatement();
            ResultSet rs = statement.executeQuery("SHOW FULL PROCESSLIST")) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                // JDBC columns are numbered from 1, hence the i + 1.
                columns[i] = meta.getColumnLabel(i + 1);
            }
            List<String[]> rows = new ArrayList<String[]>();
            while (rs.next()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            listener.onProcessListGenerated(new ProcessList(this, date, columns, rows));
        } catch (SQLException e) {
            fail(e);
        }
    }

    private Connection connect() throws SQLException {
        if (connection == null) {
            // Nothing follows the slash, so no default database is chosen.
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/",
                username, password);
        }
        return connection;
    }

    /**
     * Drops the connection, so the next read connects anew: a server that can't be reached (SQL
     * state class 08) is DISCONNECTED, any other failure is an ERROR.
     */
    private void fail(SQLException e) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
            // the connection is given up all the same
        }
        connection = null;
        String state = e.getSQLState();
        // SQLSTATE class 08 is connection errors. For example, "08S01" gives DISCONNECTED, while
        // "42000" or a null state gives ERROR.
        setStatus(state != null && state.startsWith("08") ? ServerStatus.DISCONNECTED : ServerStatus.ERROR);
    }

    private void setStatus(ServerStatus status) {
        // Listeners hear only changes, so a run of readings with the same outcome stays silent.
        if (this.status != status) {
            this.status = status;
            for (ServerStatusListener listener : statusListeners) {
                listener.onServerStatusChange(this);
            }
        }
    }

    /**
     * The name, as the server lists show it.
     */
    @Override
    public String toString() {
        return name;
    }
}
