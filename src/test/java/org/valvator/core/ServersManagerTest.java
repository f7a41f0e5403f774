/*
 * Checks that ServersManager keeps servers and groups across a new instance, and that it refuses
 * duplicate server and group names and rolls back the refused change.
 */
package org.valvator.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class ServersManagerTest {

    @Before
    public void removeSavedServers() {
        // Runs before each test, so every manager starts without the servers a previous test
        // saved.
        new File("./files/servers.properties").delete();
    }

    @Test
    public void testServersAndGroupsSurviveRestart() throws Exception {
        ServersManager manager = new ServersManager();
        MysqlServer first = new MysqlServer(0, "first", "localhost", 3306, "user", "secret");
        MysqlServer second = new MysqlServer(0, "second", "localhost", 3307, "user", "secret");
        manager.addServer(first);
        manager.addServer(second);
        // Both servers were built with id 0, and adding them is expected to give each a distinct
        // id.
        assertNotEquals(first.getId(), second.getId());
        manager.addServerGroup("both", new int[] {first.getId(), second.getId()});
        first.setHost("db1");
        manager.editServer(first);
        manager.editServerGroup("both", "renamed", new int[] {first.getId(), second.getId()});
        manager.addServerGroup("gone", new int[0]);
        manager.removeServerGroup("gone");
        manager.removeServer(second);
        // After the rename, the removal of the empty group and the removal of the second server,
        // only the first server is left in the group.
        assertArrayEquals(new MysqlServer[] {first}, manager.getServersByGroup("renamed"));

        // A second manager built now reads back what the first one saved.
        ServersManager restarted = new ServersManager();
        assertArrayEquals(new String[] {"renamed"}, restarted.getServerGroups());
        MysqlServer server = restarted.getServersByGroup("renamed")[0];
        // The group hands out the same instance as the server list, not an equal copy.
        assertSame(server, restarted.getAllServers()[0]);
        assertEquals(first.getId(), server.getId());
        assertEquals("first", server.getName());
        assertEquals("db1", server.getHost());
        assertEquals(3306, server.getPort());
        assertEquals("user", server.getUsername());
        assertEquals("secret", server.getPassword());
    }

    @Test
    public void testTakenNamesAreRefusedAndUndone() throws Exception {
        ServersManager manager = new ServersManager();
        MysqlServer first = new MysqlServer(0, "first", "localhost", 3306, "user", "secret");
        MysqlServer second = new MysqlServer(0, "second", "localhost", 3306, "user", "secret");
        manager.addServer(first);
        manager.addServer(second);
        manager.addServerGroup("group", new int[] {first.getId()});
        try {
            manager.addServer(new MysqlServer(0, "first", "localhost", 3306, "user", "secret"));
            fail("a taken server name was saved");
        } catch (IllegalArgumentException e) {
            // The refused server was not added, so there are still two.
            assertEquals(2, manager.getAllServers().length);
        }
        second.setName("first");
        try {
            manager.editServer(second);
            fail("a taken server name was saved");
        } catch (IllegalArgumentException e) {
            // The refused edit is undone on the object itself, so its name is back to second.
            assertEquals("second", second.getName());
        }
        try {
            // Renaming a group to its own name is allowed; only the add below is expected to
            // throw, and the catch then sees the membership this edit set.
            manager.editServerGroup("group", "group", new int[] {second.getId()});
            manager.addServerGroup("group", new int[0]);
            fail("a taken group name was saved");
        } catch (IllegalArgumentException e) {
            assertArrayEquals(new MysqlServer[] {second}, manager.getServersByGroup("group"));
        }
    }
}
