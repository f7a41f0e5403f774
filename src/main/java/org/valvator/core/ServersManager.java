/*
 * Keeps servers by id and groups by name in memory, mirrored by a Properties snapshot of the file.
 * Each change first alters the maps and then calls save, which writes the whole state. If save
 * throws, revert rebuilds the maps from the last snapshot, so memory matches the file again.
 * revert reuses the MysqlServer instances by id, so objects held elsewhere, including running
 * ones, stay the ones listed. Every public method is synchronized on the single instance.
 */
package org.valvator.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the user's servers and server groups, saved to ./files/servers.properties on every
 * change. It hands out one MysqlServer instance per server.
 */
public class ServersManager {

    private static final File FILE = new File("./files/servers.properties");

    private static ServersManager instance;

    /**
     * A TreeMap keeps ids sorted, so lastKey is the highest id and getAllServers lists servers in
     * id order.
     */
    private TreeMap<Integer, MysqlServer> servers = new TreeMap<Integer, MysqlServer>();
    /**
     * Group name to the ids of its servers.
     */
    private Map<String, int[]> groups = new TreeMap<String, int[]>();
    /**
     * What the file holds; a change that can't be saved is undone from it.
     */
    private Properties saved = new Properties();

    public static synchronized ServersManager getInstance() {
        if (instance == null) {
            instance = new ServersManager();
        }
        return instance;
    }

    /**
     * Reads the file, if there is one.
     */
    ServersManager() {
        if (FILE.exists()) {
            try (InputStream in = new FileInputStream(FILE)) {
                // If loading fails, the error is printed and the manager starts from whatever the
                // Properties object holds.
                saved.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        revert();
    }

    public synchronized MysqlServer[] getAllServers() {
        // The array is a fresh snapshot, but the servers in it are the shared instances.
        return servers.values().toArray(new MysqlServer[0]);
    }

    /**
     * @return the servers of the group, none for an unknown group
     */
    public synchronized MysqlServer[] getServersByGroup(String group) {
        List<MysqlServer> result = new ArrayList<MysqlServer>();
        for (int id : groups.getOrDefault(group, new int[0])) {
            // An id with no server behind it is skipped rather than failing.
            if (servers.containsKey(id)) {
                result.add(servers.get(id));
            }
        }
        return result.toArray(new MysqlServer[0]);
    }

    public synchronized String[] getServerGroups() {
        return groups.keySet().toArray(new String[0]);
    }

    /**
     * Adds the server, giving it the next free id.
     */
    public synchronized void addServer(MysqlServer server) throws IOException {
        // The id is the highest id plus one: ids 1, 2 and 5 give 6. Gaps below the highest are
        // never filled, but removing the highest id lets it be given out again.
        int id = servers.isEmpty() ? 1 : servers.lastKey() + 1;
        server.setId(id);
        servers.put(id, server);
        // If save throws, revert leaves the server out of the map again, since the file has no
        // entry for it.
        save();
    }

    /**
     * Saves the server, changed in place.
     */
    public synchronized void editServer(MysqlServer server) throws IOException {
        // The caller has already changed the shared instance's fields. If save rejects them or the
        // write fails, revert sets them back from the file on that same instance.
        save();
    }

    /**
     * Removes the server, also from every group.
     */
    public synchronized void removeServer(MysqlServer server) throws IOException {
        servers.remove(server.getId());
        for (Map.Entry<String, int[]> group : groups.entrySet()) {
            List<Integer> ids = new ArrayList<Integer>();
            for (int id : group.getValue()) {
                if (id != server.getId()) {
                    ids.add(id);
                }
            }
            // A group that loses its last server stays, with no ids.
            group.setValue(ids.stream().mapToInt(Integer::intValue).toArray());
        }
        save();
    }

    public synchronized void addServerGroup(String name, int[] serverIds) throws IOException {
        // With a null old name, nothing is removed, and the name clash check always applies.
        editServerGroup(null, name, serverIds);
    }

    /**
     * Changes the group's name and servers.
     */
    public synchronized void editServerGroup(String oldName, String newName, int[] serverIds)
        throws IOException {
        // Keeping the same name skips the clash check. A clash throws before any map is changed,
        // so nothing needs reverting.
        if (!newName.equals(oldName) && groups.containsKey(newName)) {
            throw new IllegalArgumentException("The server group name \"" + newName
                + "\" is already in use");
        }
        if (oldName != null) {
            groups.remove(oldName);
        }
        groups.put(newName, serverIds);
        save();
    }

    public synchronized void removeServerGroup(String name) throws IOException {
        groups.remove(name);
        save();
    }

    /**
     * Writes the servers and groups to the file; a taken server name or a failed write throws,
     * and the change is undone.
     */
    private void save() throws IOException {
        Properties properties = new Properties();
        try {
            Set<String> names = new HashSet<String>();
            for (MysqlServer server : servers.values()) {
                // Duplicate names are caught only here, at save time, so both addServer and
                // editServer throw. The finally block then undoes the change.
                if (!names.add(server.getName())) {
                    throw new IllegalArgumentException("The server name \"" + server.getName()
                        + "\" is already in use");
                }
                // Each server is stored under keys such as server.3.name and server.3.host.
                String key = "server." + server.getId() + ".";
                properties.setProperty(key + "name", server.getName());
                properties.setProperty(key + "host", server.getHost());
                properties.setProperty(key + "port", String.valueOf(server.getPort()));
                properties.setProperty(key + "username", server.getUsername());
                properties.setProperty(key + "password", server.getPassword());
            }
            for (Map.Entry<String, int[]> group : groups.entrySet()) {
                StringBuilder ids = new StringBuilder();
                for (int id : group.getValue()) {
                    // Ids are joined with commas: {1, 3} gives "1,3", and an empty group gives "".
                    ids.append(ids.length() == 0 ? "" : ",").append(id);
                }
                properties.setProperty("group." + group.getKey(), ids.toString());
            }
            FILE.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(FILE)) {
                properties.store(out, "Servers and server groups");
            }
            // The snapshot is replaced only after the write completes. If anything above threw,
            // saved still differs from properties and the finally block reverts while the
            // exception propagates.
            saved = properties;
        } finally {
            if (saved != properties) {
                revert();
            }
        }
    }

    /**
     * Sets the servers and groups to what was last saved, keeping the instances of the servers.
     */
    private void revert() {
        // The old instances are kept by id so that revert can reuse them.
        Map<Integer, MysqlServer> old = new HashMap<Integer, MysqlServer>(servers);
        servers.clear();
        groups.clear();
        for (String key : saved.stringPropertyNames()) {
            if (key.startsWith("server.") && key.endsWith(".name")) {
                // The 7 and 5 strip "server." and ".name": "server.12.name" gives 12. Each server
                // is found through its name key, and its other keys are read via the prefix.
                int id = Integer.parseInt(key.substring(7, key.length() - 5));
                String prefix = "server." + id + ".";
                MysqlServer server = old.containsKey(id) ? old.get(id)
                    : new MysqlServer(id, null, null, 0, null, null);
                server.setName(saved.getProperty(key));
                server.setHost(saved.getProperty(prefix + "host"));
                server.setPort(Integer.parseInt(saved.getProperty(prefix + "port")));
                server.setUsername(saved.getProperty(prefix + "username"));
                server.setPassword(saved.getProperty(prefix + "password"));
                servers.put(id, server);
            } else if (key.startsWith("group.")) {
                String ids = saved.getProperty(key);
                // An empty value gives no ids, since "".split(",") yields one empty string that
                // parseInt would reject. substring(6) strips "group.".
                groups.put(key.substring(6), ids.isEmpty() ? new int[0]
                    : Arrays.stream(ids.split(",")).mapToInt(Integer::parseInt).toArray());
            }
        }
    }
}
