/*
 * Holds one chart definition as read from text: a name and formula strings, none changed after
 * construction. The name also forms part of each recorded series name.
 */
package org.valvator.core.bean;

/**
 * A chart definition: its name and the formulas of its value and of its value axis bounds.
 */
public class ChartBean {

    private String name;
    private String formula;
    private String minFormula;
    private String maxFormula;

    /**
     * @param minFormula formula of the axis' lower bound, null where the axis ranges freely
     * @param maxFormula formula of the axis' upper bound, null where the axis ranges freely
     */
    public ChartBean(String name, String formula, String minFormula, String maxFormula) {
        this.name = name;
        this.formula = formula;
        this.minFormula = minFormula;
        this.maxFormula = maxFormula;
    }

    /**
     * Used in series and file names as "<name> - <server>".
     */
    public String getName() {
        return name;
    }

    public String getFormula() {
        return formula;
    }

    public String getMinFormula() {
        return minFormula;
    }

    public String getMaxFormula() {
        return maxFormula;
    }
}
