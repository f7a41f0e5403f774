/*
 * The program's entry point. main asks for a server group, and the constructor builds the tabbed
 * window for it. The construction order matters: DataRecorder.start registers its listeners before
 * each server's thread starts, so the recorder sees every reading. The recorded data tab starts
 * empty and is rebuilt from the .rrd files on disk each time the user chooses series. User
 * settings are read lazily from a properties file, and each setProperty writes the whole file
 * back.
 */
package org.valvator.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.valvator.core.DataRecorder;
import org.valvator.core.MysqlServer;
import org.valvator.core.ServersManager;
import org.valvator.core.bean.ChartBean;
import org.valvator.gui.charts.MysqlChartAllServers;
import org.valvator.gui.charts.ServersCheckboxPanel;
import org.valvator.gui.home.HomePanel;
import org.valvator.gui.recording.ChartCoosingDialog;
import org.valvator.gui.recording.ShowRecordedPanel;

/**
 * The program's start and its main window for a server group: the Home tab, a live chart tab
 * per chart definition and the recorded data tab. Also keeps the user settings.
 */
public class Application extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;

    private static final File SETTINGS_FILE = new File("./files/settings.properties");

    /**
     * Seconds between two chart redraws when the user settings have none.
     */
    private static final int DEFAULT_REFRESH_SECONDS = 5;

    /**
     * Null until getSettings first reads the file; after that, shared by every caller under the
     * class lock.
     */
    private static Properties settings;

    private String group;
    private JButton chooseButton = new JButton("Choose data to plot");
    private JPanel recordedPanel = new JPanel();
    private ShowRecordedPanel showRecordedPanel;
    /**
     * The recorded series chosen last.
     */
    private Set<String> selectedCharts = new HashSet<String>();

    /**
     * Builds the main window of the group and starts watching and recording its servers.
     */
    public Application(String group) throws IOException {
        super(group);
        this.group = group;
        setIconImage(new ImageIcon(ClassLoader.getSystemResource("resources/icon.gif")).getImage());
        // Closing the window ends the program, daemon server threads included.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1000, 600);
        setLocationRelativeTo(null);

        MysqlServer[] servers = ServersManager.getInstance().getServersByGroup(group);
        List<ChartBean> charts = loadCharts();
        int refreshSeconds = getRefreshSeconds();

        JTabbedPane tabs = new JTabbedPane();
        tabs.add("Home", new HomePanel(group));
        for (ChartBean bean : charts) {
            // Every chart tab gets the same server array; its checkbox panel reports plot changes
            // to the chart.
            MysqlChartAllServers chart = new MysqlChartAllServers(bean, servers, refreshSeconds);
            ServersCheckboxPanel checkboxPanel = new ServersCheckboxPanel(servers, refreshSeconds);
            checkboxPanel.addPlotChangesListener(chart);
            JPanel chartPanel = new JPanel();
            chartPanel.setLayout(new BorderLayout());
            chartPanel.add(chart, BorderLayout.CENTER);
            chartPanel.add(checkboxPanel, BorderLayout.EAST);
            tabs.add(bean.getName(), chartPanel);
        }

        chooseButton.addActionListener(this);
        // The tab starts with no series until the user chooses some.
        showRecordedPanel = new ShowRecordedPanel(new String[0], group);
        recordedPanel.setLayout(new BorderLayout());
        recordedPanel.add(chooseButton, BorderLayout.NORTH);
        recordedPanel.add(showRecordedPanel, BorderLayout.CENTER);
        tabs.add("Recorded data", recordedPanel);
        add(tabs);

        // The recorder is started before any server thread, since start registers the listener and
        // fills the parsers that the readings need.
        DataRecorder.getInstance().start(group, servers, charts);
        for (MysqlServer server : servers) {
            server.start();
        }
    }

    /**
     * Reads the chart definitions of resources/charts.txt.
     */
    static List<ChartBean> loadCharts() throws IOException {
        List<ChartBean> charts = new ArrayList<ChartBean>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            ClassLoader.getSystemResourceAsStream("resources/charts.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name;formula, or name;formula;min formula;max formula
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split(";");
                    boolean range = fields.length == 4;
                    charts.add(new ChartBean(fields[0].trim(), fields[1].trim(),
                        range ? fields[2].trim() : null, range ? fields[3].trim() : null));
                }
            }
        }
        return charts;
    }

    /**
     * The saved refresh time of the charts, the default where none in 0..15 is saved.
     */
    private static int getRefreshSeconds() {
        try {
            // A value that is not a number throws, shows an error and falls back to the default,
            // while one outside 0..15 falls back silently. For example, "20" gives 5, and "abc"
            // shows the dialog and gives 5.
            int seconds = Integer.parseInt(getProperty("plotAllServerRefreshSeconds",
                String.valueOf(DEFAULT_REFRESH_SECONDS)));
            if (seconds >= 0 && seconds <= 15) {
                return seconds;
            }
        } catch (Exception e) {
            showError("Unable to read the refresh time from the user settings: " + e.getMessage());
        }
        return DEFAULT_REFRESH_SECONDS;
    }

    /**
     * Lets the user choose the recorded series, and plots them in place of those shown.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        List<String> series = new ArrayList<String>();
        String[] files = new File("./files/" + group + "/rrd").list();
        // list gives null when nothing has been recorded yet, which yields an empty choice.
        for (String file : files == null ? new String[0] : files) {
            if (file.endsWith(".rrd")) {
                // Removing ".rrd" turns "Queries - db1.rrd" back into the series name "Queries -
                // db1".
                series.add(file.substring(0, file.length() - 4));
            }
        }
        String[] charts = series.toArray(new String[0]);
        Arrays.sort(charts);
        ChartCoosingDialog dialog = new ChartCoosingDialog(charts, selectedCharts);
        dialog.setVisible(true);
        dialog.dispose();
        if (!dialog.hasCancelled()) {
            selectedCharts = dialog.getSelectedCharts();
            List<String> chosen = new ArrayList<String>();
            for (String chart : selectedCharts) {
                chosen.add(chart + ".rrd");
            }
            // The panel is replaced rather than updated, and revalidate lays out the new one.
            recordedPanel.remove(showRecordedPanel);
            showRecordedPanel = new ShowRecordedPanel(chosen.toArray(new String[0]), group);
            recordedPanel.add(showRecordedPanel, BorderLayout.CENTER);
            recordedPanel.revalidate();
        }
    }

    public static synchronized String getProperty(String key, String defaultValue)
        throws IOException {
        return getSettings().getProperty(key, defaultValue);
    }

    public static synchronized void setProperty(String key, String value) throws IOException {
        // Each change rewrites the whole settings file from memory.
        getSettings().setProperty(key, value);
        SETTINGS_FILE.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            settings.store(out, "User settings");
        }
    }

    /**
     * The user settings, read from their file at first use.
     */
    private static Properties getSettings() throws IOException {
        // A missing file gives empty settings. A read error propagates with settings still null,
        // so the next call tries again.
        if (settings == null) {
            Properties properties = new Properties();
            if (SETTINGS_FILE.exists()) {
                try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
                    properties.load(in);
                }
            }
            settings = properties;
        }
        return settings;
    }

    public static void showError(String message) {
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Asks for the server group, then opens its main window; no group ends the program.
     */
    public static void main(String[] args) throws IOException {
        ServerGroupChooserDialog chooser = new ServerGroupChooserDialog();
        // null when the user chose no group.
        String group = chooser.getSelectedServerGroup();
        chooser.dispose();
        if (group == null) {
            // Exiting here keeps a window from being built for a null group.
            System.exit(0);
        }
        new Application(group).setVisible(true);
    }
}
