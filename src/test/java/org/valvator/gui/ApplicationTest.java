/*
 * Drives the main window for a group of two servers on the local database. It checks the tabs
 * present, the Home status text, the connections chart's range once data flows, the series toggles
 * and the refresh slider's saved setting. It uses the shared ServersManager instance, so names
 * carry the current time to stay unique across runs.
 */
package org.valvator.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;
import org.valvator.core.MysqlServer;
import org.valvator.core.ServersManager;
import org.valvator.gui.charts.MysqlChartAllServers;

/**
 * Needs the local MariaDB with the user monitor, password monitor (see README.md).
 */
public class ApplicationTest {

    @Test
    public void testMainWindowWatchesTheGroup() throws Exception {
        String suffix = String.valueOf(System.currentTimeMillis());
        MysqlServer one = new MysqlServer(0, "one " + suffix, "127.0.0.1", 3306, "monitor", "monitor");
        MysqlServer two = new MysqlServer(0, "two " + suffix, "127.0.0.1", 3306, "monitor", "monitor");
        ServersManager.getInstance().addServer(one);
        ServersManager.getInstance().addServer(two);
        String group = "group " + suffix;
        ServersManager.getInstance().addServerGroup(group, new int[] {one.getId(), two.getId()});
        Map<String, String> variables = new ConcurrentHashMap<String, String>();
        // Records the first server's variables, so the expected upper bound can be read from them.
        one.addServerVariablesListener(vars -> variables.putAll(vars.getServerVariables()));

        Application application = new Application(group);
        JTabbedPane tabs = (JTabbedPane) application.getContentPane().getComponent(0);
        assertEquals("Home", tabs.getTitleAt(0));
        assertEquals("Connections", tabs.getTitleAt(1));
        assertEquals("Recorded data", tabs.getTitleAt(tabs.getTabCount() - 1));

        Container connections = (Container) tabs.getComponentAt(1);
        XYPlot plot = ((MysqlChartAllServers) connections.getComponent(0)).getChart().getXYPlot();
        TimeSeriesCollection dataset = (TimeSeriesCollection) plot.getDataset();
        // Polls every 100 ms, for up to 15 seconds, until the second series has reached at least 1
        // and a variables sample has come in.
        for (int i = 0; i < 150 && (dataset.getSeries(1).getMaxY() < 1 || variables.isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Status: CONNECTED", find((Container) tabs.getComponentAt(0), JLabel.class, "Status: ").getText());
        assertEquals(0, plot.getRangeAxis().getLowerBound(), 0);
        // The range is expected to run from 0 to the server's max_connections value.
        assertEquals(Double.parseDouble(variables.get("max_connections")),
            plot.getRangeAxis().getUpperBound(), 0);

        // None is expected to empty the dataset, and All to put back one series per server.
        find(connections, AbstractButton.class, "None").doClick();
        assertEquals(0, dataset.getSeriesCount());
        find(connections, AbstractButton.class, "All").doClick();
        assertEquals(2, dataset.getSeriesCount());
        // The empty prefix matches any component, so this takes the first slider found.
        find(connections, JSlider.class, "").setValue(9);
        // Moving the slider is expected to save the new refresh period as an application property.
        assertEquals("9", Application.getProperty("plotAllServerRefreshSeconds", null));
        application.dispose();
    }

    /**
     * The first component of the type below the container whose text, if it has any, starts with
     * the prefix.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String prefix) {
        // Searches depth first in component order, so a match inside an earlier child wins over a
        // later sibling; returns null when nothing matches.
        for (Component component : container.getComponents()) {
            String text = component instanceof JLabel ? ((JLabel) component).getText()
                : component instanceof AbstractButton ? ((AbstractButton) component).getText() : "";
            if (type.isInstance(component) && text.startsWith(prefix)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
