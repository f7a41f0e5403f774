/*
 * Positions the components of a SpringLayout container as a table whose cells are taken in
 * row-major order, each column as wide and each row as tall as its largest cell. Widths and
 * positions are spring expressions evaluated when the layout runs, so the grid follows later size
 * changes of its cells.
 */
package org.valvator.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for containers laid out with a {@link SpringLayout}.
 */
public class SpringUtilities {

    /**
     * Lays the parent's components out in a grid, row by row: each column as wide as its widest
     * cell, each row as tall as its tallest, with the pads between them, and sizes the parent to
     * fit.
     * @param parent a container with a SpringLayout and rows * cols components
     * @param initialX x of the first column
     * @param initialY y of the first row
     * @param xPad space between two columns
     * @param yPad space between two rows
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX,
        int initialY, int xPad, int yPad) {
        // A container with any other layout makes this cast fail with a ClassCastException.
        SpringLayout layout = (SpringLayout) parent.getLayout();

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                // Cell (r, c) is component r * cols + c, so with 3 columns, row 1 column 2 is
                // component 5. Fewer than rows * cols components makes getComponent throw.
                width = Spring.max(width, cell(parent, layout, r * cols + c).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints constraints = cell(parent, layout, r * cols + c);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            // x moves past the column and its pad: with initialX 6, widths 50 and 80 and xPad 6,
            // the columns start at 6 and 62, and x ends at 148 with the trailing pad included.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, cell(parent, layout, r * cols + c).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints constraints = cell(parent, layout, r * cols + c);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        // Tying the parent's east and south edges to the final x and y gives it a preferred size
        // covering the grid, the initial offsets and one trailing pad.
        parentConstraints.setConstraint(SpringLayout.EAST, x);
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
    }

    private static SpringLayout.Constraints cell(Container parent, SpringLayout layout, int index) {
        Component component = parent.getComponent(index);
        return layout.getConstraints(component);
    }
}
