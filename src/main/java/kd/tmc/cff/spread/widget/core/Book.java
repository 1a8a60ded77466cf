/*
 * Workbook handed to the views and to the Excel export; it holds a single sheet.
 */
package kd.tmc.cff.spread.widget.core;

public class Book {

    private final Sheet sheet;

    public Book(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }
}
