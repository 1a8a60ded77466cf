/*
 * Vertical alignment; the ordinal is the alignment code of CellStyleInfo (0 top, 1 center):
 * TOP keeps Center at code 1. ordinal() + 1 is packed into two bits.
 */
package kd.tmc.cff.spread.widget.style;

public enum VerticalAlignEnum {
    TOP, Center
}
