/*
 * Checks FormulaParser arithmetic over named string values, and that the parser yields null
 * instead of a number when a name is absent, a value does not parse or the result is not finite.
 */
package org.valvator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FormulaParserTest {

    @Test
    public void testArithmeticOverValues() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Threads_connected", "6");
        values.put("Uptime", "0");
        values.put("version", "10.11.6-MariaDB");
        // 6 / 2 * 3 groups left to right as 9, plus 6 gives 15; in the next line, 100 * 3 / 6
        // gives 50.
        assertEquals(15.0, new FormulaParser("Threads_connected + 6 / 2 * 3").eval(values), 0);
        assertEquals(50.0, new FormulaParser("100 * (Threads_connected - 3) / 6").eval(values), 0);
        // a missing name, a value that is no number, a result that is not finite
        assertNull(new FormulaParser("Threads_running + 1").eval(values));
        assertNull(new FormulaParser("version * 2").eval(values));
        assertNull(new FormulaParser("Threads_connected / Uptime").eval(values));
    }
}
