/*
 * Places the first rows × cols children of a SpringLayout container in a grid by setting each
 * child's constraints to springs, then gives the container matching south and east edges.
 * makeCompactGrid goes through the columns first, setting x and width, then through the rows,
 * setting y and height. getConstraintsForCell finds each cell's child by its row-major index.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays out the components of a container that uses a {@link SpringLayout} as a compact grid.
 */
public class SpringUtilities {

    /**
     * Aligns the first rows * cols components of parent in a grid. Each column is as wide as its
     * widest component, each row as high as its highest component. parent must use a SpringLayout.
     *
     * @param rows number of rows
     * @param cols number of columns
     * @param initialX x location to start the grid at
     * @param initialY y location to start the grid at
     * @param xPad x padding between cells
     * @param yPad y padding between cells
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout;
        // A parent with another layout manager is reported on standard error and left unchanged,
        // instead of the cast failure escaping to the caller.
        try {
            layout = (SpringLayout) parent.getLayout();
        } catch (ClassCastException exc) {
            System.err.println("The first argument to makeCompactGrid must use SpringLayout.");
            return;
        }

        // Align all cells in each column and make them the same width.
        Spring x = Spring.constant(initialX);
        // x starts at initialX and grows by each column's width plus xPad; for column widths 50
        // and 80 with xPad 5, the columns start at initialX and initialX + 55, and x ends at
        // initialX + 140.
        for (int c = 0; c < cols; c++) {
            // Starting from zero, the width becomes the largest width found in the column.
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, getConstraintsForCell(r, c, parent, cols).getWidth());
            }
            // A second pass is needed because the column width is only known after every cell in
            // the column has been seen.
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints constraints = getConstraintsForCell(r, c, parent, cols);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        // Align all cells in each row and make them the same height.
        Spring y = Spring.constant(initialY);
        // Rows work like columns: y grows by each row's height plus yPad.
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, getConstraintsForCell(r, c, parent, cols).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints constraints = getConstraintsForCell(r, c, parent, cols);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // Set the parent's size.
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        // The edges are the final y and x, so the container's size covers the grid plus one
        // trailing pad after the last row and the last column.
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints getConstraintsForCell(int row, int col, Container parent, int cols) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        // Row-major order: with cols 3, cell (1, 2) is child 5, so the container must have at
        // least rows * cols children or getComponent throws.
        Component c = parent.getComponent(row * cols + col);
        return layout.getConstraints(c);
    }
}
