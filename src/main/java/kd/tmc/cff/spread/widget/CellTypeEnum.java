/*
 * Editor/value type of a spreadsheet cell. F7WIDGET is a base-data picker whose widget value
 * names the base-data entity.
 */
package kd.tmc.cff.spread.widget;

public enum CellTypeEnum {
    TEXT, AMOUNT, PERCENT, F7WIDGET
}
