/*
 * Compiles a formula once with exp4j, declaring every identifier in it as a variable. It then
 * evaluates the formula against a map of string values, turning a missing name, an unparsable
 * value or a failed or non-finite result into null.
 */
package org.valvator.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * A formula: arithmetic (+ - * / and parentheses) over numbers and the names of global variables
 * and global status values.
 */
public class FormulaParser {

    /**
     * The \b keeps the e of a number such as 2e5 from being taken as a name, since both sides of
     * that position are word characters.
     */
    private static final Pattern NAME = Pattern.compile("\\b[A-Za-z_]\\w*");

    private Set<String> names = new HashSet<String>();
    private Expression expression;

    public FormulaParser(String formula) {
        Matcher matcher = NAME.matcher(formula);
        while (matcher.find()) {
            names.add(matcher.group());
        }
        expression = new ExpressionBuilder(formula).variables(names).build();
    }

    /**
     * @param values variable name to value
     * @return the formula's value, null when a name is missing, a value is not a number or the
     *         result is not finite
     */
    public Double eval(Map<String, String> values) {
        try {
            for (String name : names) {
                String value = values.get(name);
                if (value == null) {
                    return null;
                }
                // A value such as "ON" makes parseDouble throw a NumberFormatException, which is
                // an IllegalArgumentException, so the result is null.
                expression.setVariable(name, Double.parseDouble(value));
            }
            double result = expression.evaluate();
            return Double.isInfinite(result) || Double.isNaN(result) ? null : result;
        } catch (IllegalArgumentException | ArithmeticException e) {
            return null;
        }
    }
}
