/*
 * Vertical alignment; the ordinal is the alignment code of CellStyleInfo (0 top, 1 center,
 * 2 bottom). ordinal() + 1 is packed into two bits, so keep three constants in this order.
 */
package kd.tmc.cff.spread.widget.style;

public enum VerticalAlignEnum {
    TOP, Center, BOTTOM
}
