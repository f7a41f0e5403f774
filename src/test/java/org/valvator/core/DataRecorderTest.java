/*
 * Feeds a DataRecorder hand-made variable samples and a process list for one server, then checks
 * what comes back through ShowRecordedPanel and through the recorder's lookup methods. The group
 * name carries the current time, so each run records into a fresh group.
 */
package org.valvator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;
import org.valvator.core.bean.ChartBean;
import org.valvator.core.bean.ProcessList;
import org.valvator.core.bean.ServerVariables;
import org.valvator.gui.recording.ShowRecordedPanel;

public class DataRecorderTest {

    @Test
    public void testRecordsValuesAndProcessLists() throws Exception {
        String group = "recorder " + System.currentTimeMillis();
        MysqlServer server = new MysqlServer(1, "db", "127.0.0.1", 3306, "monitor", "monitor");
        DataRecorder recorder = new DataRecorder();
        recorder.start(group, new MysqlServer[] {server}, Arrays.asList(
            new ChartBean("Connections", "Threads_connected", "0", "max_connections")));
        // ten steps ago, on a step
        long start = (System.currentTimeMillis() / 60000 - 10) * 60000;
        for (int i = 0; i < 3; i++) {
            // Three samples one minute apart, with 5, 6 and 7 connected threads.
            recorder.onServerVariablesDownloaded(variables(server, start + i * 60000, 5 + i));
        }
        // at the last sample's second: left out
        recorder.onServerVariablesDownloaded(variables(server, start + 120000, 100));

        ShowRecordedPanel panel = new ShowRecordedPanel(new String[] {"Connections - db.rrd"}, group);
        TimeSeries series =
            ((TimeSeriesCollection) panel.getChart().getXYPlot().getDataset()).getSeries(0);
        assertEquals("Connections - db", series.getKey());
        assertEquals(6.0, series.getValue(new Second(new Date(start + 60000))).doubleValue(), 0);
        // The value of 6 one minute in, and an axis covering 7, show that the on-step samples were
        // stored and charted.
        assertTrue(panel.getChart().getXYPlot().getRangeAxis().getRange().contains(7));

        ProcessList processList = new ProcessList(server, new Date(start + 120000),
            new String[] {"Id", "Command"}, Collections.singletonList(new String[] {"7", "Query"}));
        recorder.onProcessListGenerated(processList);
        // a click near the recorded point
        Map<String, String> stored = recorder.getStoredProcesslists(new Date(start + 140000));
        assertEquals(Collections.singletonMap("db", processList.getText()), stored);
        // A minute before that time nothing is found: the check is false and the lookup gives null
        // rather than an empty map.
        assertFalse(recorder.processlistExists(new Date(start + 60000)));
        assertNull(recorder.getStoredProcesslists(new Date(start + 60000)));
    }

    private static ServerVariables variables(MysqlServer server, long time, int connections) {
        return new ServerVariables(server, new Date(time),
            Collections.singletonMap("max_connections", "151"),
            Collections.singletonMap("Threads_connected", String.valueOf(connections)));
    }
}
