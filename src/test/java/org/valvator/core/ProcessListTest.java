/*
 * Checks the text form of a process list: sleeping rows are folded into a count, and nulls and
 * control characters are replaced so every row splits back into its cells.
 */
package org.valvator.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.valvator.core.bean.ProcessList;

public class ProcessListTest {

    /**
     * The text is read back by splitting lines on the line separator and cells on double tabs.
     */
    @Test
    public void testTextKeepsEveryCellInPlace() {
        MysqlServer server = new MysqlServer(1, "db", "localhost", 3306, "user", "secret");
        ProcessList processList = new ProcessList(server, new Date(),
            new String[] {"Id", "User", "Command", "Info"}, Arrays.asList(
                new String[] {"1", "app", "Sleep", null},
                new String[] {"2", "app", "Query", "SELECT 1\n\tFROM dual"},
                new String[] {"3", "app", "Sleep", null},
                new String[] {"4", null, "Query", ""}));
        String[] lines = processList.getText().split(System.getProperty("line.separator"));
        // Three lines before the header, the header, the two non-sleeping rows and the summary
        // make seven.
        assertEquals(7, lines.length);
        assertArrayEquals(new String[] {"Id", "User", "Command", "Info"}, lines[3].split("\t\t"));
        // The newline and the tab inside the query became one space each, so the cell breaks
        // neither the line nor the double-tab split.
        assertArrayEquals(new String[] {"2", "app", "Query", "SELECT 1  FROM dual"},
            lines[4].split("\t\t"));
        // An empty last cell is written as a space, because split drops trailing empty strings and
        // the row would otherwise come back with three cells.
        assertArrayEquals(new String[] {"4", "NULL", "Query", " "}, lines[5].split("\t\t"));
        assertEquals("Plus 2 sleeping processes", lines[6]);
    }
}
