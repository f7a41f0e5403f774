/*
 * Starts three watchers against the local database: one that logs in, one with a wrong password
 * and one aimed at a port with no listener. It then checks each one's status, and that the working
 * one delivers variables and a process list.
 */
package org.valvator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.valvator.core.bean.ProcessList;
import org.valvator.core.bean.ServerStatus;
import org.valvator.core.bean.ServerVariables;

/**
 * Needs the local MariaDB with the user monitor, password monitor (see README.md).
 */
public class MysqlServerTest {

    @Test
    public void testWatchesStatusVariablesAndProcessList() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket right away leaves a port
        // that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MysqlServer good = new MysqlServer(1, "good", "127.0.0.1", 3306, "monitor", "monitor");
        MysqlServer badLogin = new MysqlServer(2, "bad", "127.0.0.1", 3306, "monitor", "wrong");
        MysqlServer closed = new MysqlServer(3, "closed", "127.0.0.1", closedPort, "monitor", "monitor");
        BlockingQueue<ServerVariables> variables = new LinkedBlockingQueue<ServerVariables>();
        List<MysqlServer> changes = new CopyOnWriteArrayList<MysqlServer>();
        good.addServerVariablesListener(variables::add);
        for (MysqlServer server : new MysqlServer[] {good, badLogin, closed}) {
            server.addServerStatusListener(changes::add);
            server.start();
        }

        // Waits up to 15 seconds for the first variables sample from the working server.
        ServerVariables vars = variables.poll(15, TimeUnit.SECONDS);
        assertSame(good, vars.getServer());
        assertTrue(vars.getServerVariables().containsKey("max_connections"));
        assertTrue(vars.getStatusVariables().containsKey("Threads_connected"));
        assertEquals(ServerStatus.CONNECTED, good.getStatus());
        // Polls every 100 ms, for up to 15 seconds, until the failed login is reported.
        for (int i = 0; i < 150 && badLogin.getStatus() != ServerStatus.ERROR; i++) {
            Thread.sleep(100);
        }
        assertEquals(ServerStatus.ERROR, badLogin.getStatus());
        assertEquals(ServerStatus.DISCONNECTED, closed.getStatus());
        // The unreachable server is expected to stay DISCONNECTED without ever notifying its
        // status listeners.
        assertTrue(!changes.contains(closed));

        BlockingQueue<ProcessList> processLists = new LinkedBlockingQueue<ProcessList>();
        good.requestProcessList(processLists::add);
        // The connection running the query appears in its own result, so the statement text shows
        // up in the list.
        assertTrue(processLists.poll(15, TimeUnit.SECONDS).getText().contains("SHOW FULL PROCESSLIST"));
    }
}
