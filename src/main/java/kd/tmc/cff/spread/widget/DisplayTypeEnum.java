/*
 * Display (border) preset of a cell. AuxiliaryCellStyleInfoDTO packs ordinal() + 1 into three
 * bits, so at most seven constants fit and the declaration order must stay stable.
 */
package kd.tmc.cff.spread.widget;

public enum DisplayTypeEnum {
    NORMAR, WARNING, ERROR, MUSTRECORD
}
