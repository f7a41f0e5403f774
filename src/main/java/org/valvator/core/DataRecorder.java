/*
 * Turns each server's periodic readings into one sample per chart definition, stored in a
 * round-robin file per chart and server. It also asks that server for its process list when a
 * reading falls in a new one-minute step. start must run before the servers' threads start,
 * because it fills the parser map that onServerVariablesDownloaded reads without locking. After
 * that, each server's callbacks arrive on that server's own thread. The process list steps map
 * links a request to its answer, and the reading methods rebuild the same step directory from a
 * date to find what was stored.
 */
package org.valvator.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.valvator.core.bean.ChartBean;
import org.valvator.core.bean.ProcessList;
import org.valvator.core.bean.ServerVariables;

/**
 * Records a connected group: each chart definition's value for each server in
 * ./files/&lt;group&gt;/rrd/&lt;chart&gt; - &lt;server&gt;.rrd, and each server's process list once a
 * step in ./files/&lt;group&gt;/processlists/&lt;step&gt;/&lt;server&gt;.txt.
 */
public class DataRecorder implements ServerVariablesListener, ProcessListListener {

    /**
     * Seconds of one step.
     */
    private static final long STEP = 60;
    /**
     * Steps kept in the RRD files: one day.
     */
    private static final int ROWS = 1440;

    /**
     * Made lazily by getInstance; Application starts this one recorder for its chosen group.
     */
    private static DataRecorder instance;

    /**
     * Set by start; before that, every path built from it holds the text null.
     */
    private String group;
    private List<ChartBean> charts;
    /**
     * Server to one parser per chart definition, used on that server's thread only.
     */
    private Map<MysqlServer, FormulaParser[]> formulas = new HashMap<MysqlServer, FormulaParser[]>();
    /**
     * Server to the step of the last process list asked of it.
     */
    private Map<MysqlServer, Long> processListSteps = new ConcurrentHashMap<MysqlServer, Long>();

    /**
     * One a program: see getInstance.
     */
    DataRecorder() {
    }

    public static synchronized DataRecorder getInstance() {
        if (instance == null) {
            instance = new DataRecorder();
        }
        return instance;
    }

    /**
     * Starts recording the group's servers: called once, before they are started.
     */
    public void start(String group, MysqlServer[] servers, List<ChartBean> charts) {
        this.group = group;
        this.charts = charts;
        for (MysqlServer server : servers) {
            // Each server gets its own parsers: eval sets variables on its Expression before
            // evaluating, so two server threads sharing one parser could mix their values.
            FormulaParser[] parsers = new FormulaParser[charts.size()];
            for (int i = 0; i < parsers.length; i++) {
                parsers[i] = new FormulaParser(charts.get(i).getFormula());
            }
            formulas.put(server, parsers);
            // Registered only after the parsers are stored, so a reading never finds its server
            // missing from formulas.
            server.addServerVariablesListener(this);
        }
    }

    @Override
    public void onServerVariablesDownloaded(ServerVariables vars) {
        MysqlServer server = vars.getServer();
        // Variables first, then status values over them, so a name present in both takes the
        // status value.
        Map<String, String> values = new HashMap<String, String>(vars.getServerVariables());
        values.putAll(vars.getStatusVariables());
        FormulaParser[] parsers = formulas.get(server);
        for (int i = 0; i < parsers.length; i++) {
            // null means this reading can't give the formula a value; that chart then gets no
            // sample rather than a zero.
            Double value = parsers[i].eval(values);
            if (value != null) {
                try {
                    // The series name is "<chart> - <server>" and is also the file name that
                    // Application lists back. Time is in whole seconds: a reading at 1000500 ms is
                    // stored at second 1000.
                    update(charts.get(i).getName() + " - " + server.getName(),
                        vars.getDate().getTime() / 1000, value);
                } catch (IOException e) {
                    // A failure on one chart's file is printed, and the remaining charts still get
                    // their samples.
                    e.printStackTrace();
                }
            }
        }
        Long step = step(vars.getDate());
        // put returns the previous step, so the list is asked for only when the step changed. With
        // readings every 5 s and 60 s steps, about one reading in twelve asks, and a server's
        // first reading always does. The request is answered on this server's thread before its
        // next reading, so onProcessListGenerated still finds this step in the map.
        if (!step.equals(processListSteps.put(server, step))) {
            server.requestProcessList(this);
        }
    }

    /**
     * Adds a sample to the series' file, made where missing; a sample at or before the last
     * one's second is left out.
     */
    private void update(String series, long time, double value) throws IOException {
        String path = "./files/" + group + "/rrd/" + series + ".rrd";
        RrdDb rrdDb;
        if (new File(path).exists()) {
            rrdDb = RrdDb.getBuilder().setPath(path).build();
        } else {
            new File(path).getParentFile().mkdirs();
            // The file starts one second before the first sample, so that sample passes the
            // later-than-last-update check below.
            RrdDef def = new RrdDef(path, time - 1, STEP);
            // GAUGE stores each value as read, not as a rate. With a heartbeat of two steps (120
            // s), a longer gap leaves unknown points; NaN bounds set no minimum or maximum.
            def.addDatasource("data", DsType.GAUGE, 2 * STEP, Double.NaN, Double.NaN);
            // One archive averaging a single step per row: 1440 rows of 60 s hold 24 hours, and
            // older points are overwritten.
            def.addArchive(ConsolFun.AVERAGE, 0.5, 1, ROWS);
            rrdDb = RrdDb.getBuilder().setRrdDef(def).build();
        }
        try {
            if (time > rrdDb.getLastUpdateTime()) {
                rrdDb.createSample(time).setValue("data", value).update();
            }
        } finally {
            // The file is opened and closed for every sample, so no handle is held between
            // readings.
            rrdDb.close();
        }
    }

    /**
     * Stores the process list under the step it was asked for.
     */
    @Override
    public void onProcessListGenerated(ProcessList processList) {
        // The step comes from the map set when the list was asked for, not from the list's own
        // date, so the file lands where getStoredProcesslists looks. A file of the same server and
        // step is overwritten.
        File file = new File(directory(processListSteps.get(processList.getServer())),
            processList.getServer().getName() + ".txt");
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), processList.getText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return server name to process list text, stored for the step that holds the date; null
     *         where none was stored
     */
    public Map<String, String> getStoredProcesslists(Date date) {
        if (!processlistExists(date)) {
            return null;
        }
        Map<String, String> processLists = new TreeMap<String, String>();
        // The TreeMap sorts entries by server name; an unreadable file is printed and left out.
        for (File file : directory(step(date)).listFiles()) {
            try {
                // Only a trailing ".txt" is removed, so "db.txt.txt" gives "db.txt".
                processLists.put(file.getName().replaceFirst("\\.txt$", ""),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return processLists;
    }

    public boolean processlistExists(Date date) {
        // list gives null for a missing directory, which counts as no process list.
        String[] files = directory(step(date)).list();
        return files != null && files.length > 0;
    }

    private File directory(long step) {
        return new File("./files/" + group + "/processlists/" + step);
    }

    /**
     * The step nearest to the date, in seconds: the one whose recorded point is drawn there.
     */
    private static Long step(Date date) {
        // Rounds to the nearest multiple of 60 s by adding half a step, dividing in whole minutes
        // and scaling back. For example, 90000 ms gives 120000/60000 = 2, so 120; 89999 ms gives
        // 1, so 60. The value is boxed so equals can compare it with the map value.
        return (date.getTime() + STEP * 500) / (STEP * 1000) * STEP;
    }
}
