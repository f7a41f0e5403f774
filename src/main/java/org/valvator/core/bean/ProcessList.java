/*
 * Holds one SHOW FULL PROCESSLIST result together with its server and the time it was read;
 * getText renders it as the text DataRecorder writes to disk. Rows are strings in column order.
 * Sleeping processes are counted rather than listed, so the text shows only the others.
 */
package org.valvator.core.bean;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.valvator.core.MysqlServer;

/**
 * The process list of a server, as read at one time.
 */
public class ProcessList {

    /**
     * cell replaces tabs inside values with spaces, so the separator appears only between cells.
     */
    private static final String CELL_SEPARATOR = "\t\t";

    private MysqlServer server;
    private Date date;
    private String[] columns;
    private List<String[]> rows;

    /**
     * @param columns the column names
     * @param rows one row per process, a value per column, null for NULL
     */
    public ProcessList(MysqlServer server, Date date, String[] columns, List<String[]> rows) {
        this.server = server;
        this.date = date;
        this.columns = columns;
        this.rows = rows;
    }

    public MysqlServer getServer() {
        return server;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The text of this process list, lines joined with the system line separator: three lines
     * about it, the column names, one line per process that is not sleeping, cells joined by
     * double tabs, and, when there are sleeping processes, a last line starting "Plus " that
     * counts them.
     */
    public String getText() {
        String lineSeparator = System.getProperty("line.separator");
        // -1 when there is no Command column, in which case no row counts as sleeping.
        int command = Arrays.asList(columns).indexOf("Command");
        StringBuilder text = new StringBuilder();
        text.append("Server: ").append(server.getName()).append(" (").append(server.getHost())
            .append(':').append(server.getPort()).append(')').append(lineSeparator);
        // The date is written with Date.toString, in the JVM's default time zone.
        text.append("Date: ").append(date).append(lineSeparator);
        // The count includes sleeping rows: 10 rows with 7 in Sleep give "Processes: 10", three
        // process lines and "Plus 7 sleeping processes".
        text.append("Processes: ").append(rows.size()).append(lineSeparator);
        // No separator follows the header; each later line adds its own in front, so the text
        // never ends with a line break.
        text.append(String.join(CELL_SEPARATOR, columns));
        int sleeping = 0;
        for (String[] row : rows) {
            if (command >= 0 && "Sleep".equals(row[command])) {
                sleeping++;
                continue;
            }
            text.append(lineSeparator);
            for (int i = 0; i < row.length; i++) {
                if (i > 0) {
                    text.append(CELL_SEPARATOR);
                }
                text.append(cell(row[i]));
            }
        }
        if (sleeping > 0) {
            text.append(lineSeparator).append("Plus ").append(sleeping).append(" sleeping processes");
        }
        return text.toString();
    }

    /**
     * A value as one cell: tabs and line breaks would split it, and an empty cell at the end of a
     * line would be dropped by split, so each is written as a space.
     */
    private static String cell(String value) {
        if (value == null) {
            // SQL NULL is shown as the text NULL, unlike an empty string, which becomes a single
            // space.
            return "NULL";
        }
        String cell = value.replaceAll("[\t\r\n]", " ");
        return cell.isEmpty() ? " " : cell;
    }
}
