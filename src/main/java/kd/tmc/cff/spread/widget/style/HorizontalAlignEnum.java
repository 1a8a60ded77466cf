/*
 * Horizontal alignment; the ordinal is the alignment code of CellStyleInfo (0 left, 1 center,
 * 2 right). ordinal() + 1 is packed into two bits, so keep three constants in this order.
 */
package kd.tmc.cff.spread.widget.style;

public enum HorizontalAlignEnum {
    LEFT, Center, RIGHT
}
