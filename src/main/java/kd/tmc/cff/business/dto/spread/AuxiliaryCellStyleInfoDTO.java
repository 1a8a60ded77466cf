/*
 * Describes how one spreadsheet cell should look, as flags and enum choices set once through the
 * nested builder, and turns that description into two outputs. toCellStyleMark packs every flag,
 * enum and the level into fixed bit slots of one BitSet, laid out by bitRangeMap, and returns the
 * bytes Base64-encoded, so two fresh instances with equal fields give equal marks. generateStyle
 * instead builds a CellStyleInfo, choosing background, font color, borders, indent and number
 * format from the same fields. The private constructor only copies builder fields, so nothing but
 * the mark bits changes after build.
 */
package kd.tmc.cff.business.dto.spread;

import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.enums.SpecialColorEnum;
import kd.tmc.cff.spread.widget.DisplayTypeEnum;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;
import kd.tmc.cff.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.cff.spread.widget.style.VerticalAlignEnum;

/**
 * @apiNote 单元格整体样式信息对象
 */
public class AuxiliaryCellStyleInfoDTO {

    /**
     * Slot table shared by all instances: each key lists the consecutive bit indexes reserved for
     * one field, and the lowest index holds the highest bit of the value. Single-index entries
     * hold booleans; multi-index entries hold a number whose width caps it, e.g. three bits fit
     * values up to 7. The map is public and mutable, so changing an entry moves that field in
     * every mark produced afterwards.
     */
    public static Map<String, Integer[]> bitRangeMap;
    /**
     * bitSet长度最大值
     */
    private static final int BITSET_LENGTH = 32;
    /**
     * Nothing clears this set; toCellStyleMark and the two fill helpers only ever set bits in it.
     */
    private BitSet cellStyleMarkSet = new BitSet(BITSET_LENGTH);

    private boolean isReferenceCell;
    private boolean isEmptyValue;
    /**
     * 单元格类型
     */
    private ReportCellTypeEnum reprotCellType;
    /**
     * 显示样式
     */
    private DisplayTypeEnum displayType;
    /**
     * 单元格纬度类型
     */
    private CellDimTypeEnum cellDimType;
    /**
     * 垂直对齐方式
     */
    private VerticalAlignEnum verticalAlign;
    /**
     * 水平对齐方式
     */
    private HorizontalAlignEnum horizontalAlign;
    /**
     * 单元格锁定
     */
    private boolean isLock;
    /**
     * 是否合计单元格
     */
    private boolean isSummary;
    /**
     * 行或列级次
     */
    private short level;
    /**
     * 列合并标记
     */
    private boolean isColSpanUp1;
    /**
     * 行合并标记
     */
    private boolean isRowSpanUp1;
    /**
     * 单元格特殊背景色
     */
    private SpecialColorEnum specialColor;
    /**
     * 是否公式
     */
    private boolean isFormula;

    static {
        // Indexes 0 to 6 are single flags, then the enums take 3, 3, 3, 2, 2 and 4 bits and the
        // level takes 5, ending at index 28, below the 32 that fillCellStyleMark checks against.
        bitRangeMap = new HashMap<>();
        bitRangeMap.put("LOCK_BIT_MARK", new Integer[]{0});
        bitRangeMap.put("SUMMARY_BIT_MARK", new Integer[]{1});
        bitRangeMap.put("COLSPANUP1_BIT_MARK", new Integer[]{2});
        bitRangeMap.put("ROWSPANUP1_BIT_MARK", new Integer[]{3});
        bitRangeMap.put("FORMULA_BIT_MARK", new Integer[]{4});
        bitRangeMap.put("REFERENCE_BIT_MARK", new Integer[]{5});
        bitRangeMap.put("EMPTYVAL_BIT_MARK", new Integer[]{6});
        bitRangeMap.put("REPORTCELLTYPE_BIT_MARK", new Integer[]{7, 8, 9});
        bitRangeMap.put("DISPLAYTYPE_BIT_MARK", new Integer[]{10, 11, 12});
        bitRangeMap.put("CELLDIMTYPE_BIT_MARK", new Integer[]{13, 14, 15});
        bitRangeMap.put("VERTICALALIGN_BIT_MARK", new Integer[]{16, 17});
        bitRangeMap.put("HORIZONALIGN_BIT_MARK", new Integer[]{18, 19});
        // Four bits store ordinal + 1 up to 15, so SpecialColorEnum ordinals 0 to 14 fit.
        bitRangeMap.put("SPECIALCOLOR_BIT_MARK", new Integer[]{20, 21, 22, 23});
        // Five bits let level run from 0 to 31; larger values throw when the mark is built.
        bitRangeMap.put("LEVEL_BIT_MARK", new Integer[]{24, 25, 26, 27, 28});
    }

    /**
     * Border preset used by generateStyle when displayType is null or NORMAR.
     */
    public void normal(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("thin"));
        cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
    }

    public void warning(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#ffea00"));
    }

    public void error(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#ef4136"));
    }

    /**
     * Unlike the other border presets it also sets the font color, so it replaces the empty-value
     * font color chosen earlier in generateStyle.
     */
    public void mustRecord(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("thin"));
        cellStyle.setFrc("#000000");
        cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
    }

    /**
     * Booleans set one bit each. Each non-null enum is stored as ordinal + 1, so an all-zero slot
     * means the field was null; level is stored unchanged. Example: level 5 is "101", padded to
     * "00101" across indexes 24 to 28, which sets bits 26 and 28. BitSet.toByteArray drops
     * trailing zero bytes, so the encoded length depends on the highest set bit.
     */
    public String toCellStyleMark() {
        fillCellStyleMark(isLock,bitRangeMap.get("LOCK_BIT_MARK")[0]);
        fillCellStyleMark(isSummary,bitRangeMap.get("SUMMARY_BIT_MARK")[0]);
        fillCellStyleMark(isColSpanUp1,bitRangeMap.get("COLSPANUP1_BIT_MARK")[0]);
        fillCellStyleMark(isRowSpanUp1,bitRangeMap.get("ROWSPANUP1_BIT_MARK")[0]);
        fillCellStyleMark(isFormula,bitRangeMap.get("FORMULA_BIT_MARK")[0]);
        fillCellStyleMark(isReferenceCell,bitRangeMap.get("REFERENCE_BIT_MARK")[0]);
        fillCellStyleMark(isEmptyValue,bitRangeMap.get("EMPTYVAL_BIT_MARK")[0]);
        // 填充枚举
        if (reprotCellType != null) {
            // A three-bit slot holds ordinal + 1 up to 7, so ordinals 0 to 6 fit; ordinal 7 or
            // later throws KDBizException.
            fillCellStyleMark(reprotCellType.ordinal() + 1, bitRangeMap.get("REPORTCELLTYPE_BIT_MARK"));
        }
        if (displayType != null) {
            fillCellStyleMark(displayType.ordinal() + 1, bitRangeMap.get("DISPLAYTYPE_BIT_MARK"));
        }
        if (cellDimType != null) {
            fillCellStyleMark(cellDimType.ordinal() + 1, bitRangeMap.get("CELLDIMTYPE_BIT_MARK"));
        }
        if (verticalAlign != null) {
            fillCellStyleMark(verticalAlign.ordinal() + 1, bitRangeMap.get("VERTICALALIGN_BIT_MARK"));
        }
        if (horizontalAlign != null) {
            fillCellStyleMark(horizontalAlign.ordinal() + 1, bitRangeMap.get("HORIZONALIGN_BIT_MARK"));
        }
        if (specialColor != null) {
            fillCellStyleMark(specialColor.ordinal() + 1, bitRangeMap.get("SPECIALCOLOR_BIT_MARK"));
        }
        // A negative level becomes a 32-character two's-complement string from
        // Integer.toBinaryString, which is wider than the five-bit slot and throws.
        fillCellStyleMark(level, bitRangeMap.get("LEVEL_BIT_MARK"));
        return Base64.getEncoder().encodeToString(cellStyleMarkSet.toByteArray());
    }

    /**
     * Builds a fresh CellStyleInfo on each call. Later steps overwrite earlier ones, so order
     * decides the result: a special color beats the dimension background, and the mustRecord
     * preset beats the empty-value font color.
     */
    public CellStyleInfo generateStyle() {
        CellStyleInfo cellStyle = new CellStyleInfo();
        cellStyle.setHa(horizontalAlign);
        cellStyle.setVa(verticalAlign);
        cellStyle.setL(isLock);
        //单元格合计，不缩进处理
        int level = this.level;
        // Summary cells ignore level, so they get no indent at any depth; negative levels also
        // clamp to 0 on the next line.
        if (isSummary) {
            level = 0;
        }
        cellStyle.setTi(level >= 1 ? level : 0);

        /**
         * 行列维度设置背景色，锁定或公式的数据维度为白色，锁定的扩展维度另设背景色
         */
        if (cellDimType == CellDimTypeEnum.ROWDIMS) {
            cellStyle.setBkc("#EDF1F4");
        } else if (cellDimType == CellDimTypeEnum.COLDIMS) {
            cellStyle.setBkc("#E3E8EE");
        } else if (cellDimType == CellDimTypeEnum.DATADIMS) {
            // Data cells get an explicit background only when locked or a formula; otherwise, and
            // for a null or other dimension type, setBkc is not called here.
            if(isLock || isFormula) {
                cellStyle.setBkc("#FFFFFF");
            }
        } else if(cellDimType == CellDimTypeEnum.EXTDIMS) {
            if(isLock) {
                cellStyle.setBkc("#FCE4D6");
            }
        }
        // Only amount and percent cells marked empty get this font color; other cell types ignore
        // isEmptyValue here.
        if ((reprotCellType == ReportCellTypeEnum.AMOUNT || reprotCellType == ReportCellTypeEnum.PERCENT) && isEmptyValue ) {
            cellStyle.setFrc("#999999");
        }

        // Runs after the dimension branch, so a special color replaces any row, column, data or
        // extension background.
        if(specialColor != null){
            cellStyle.setBkc(specialColor.getColor());
        }

        // 显示样式模板
        if ((displayType != null) && (DisplayTypeEnum.NORMAR != displayType)) {
            // 显示样式，决定边框样式
            if ((displayType != null) && (DisplayTypeEnum.WARNING == displayType)) {
                // A non-null displayType other than NORMAR, WARNING, ERROR or MUSTRECORD matches
                // no branch and leaves the borders unset.
                this.warning(cellStyle);
            } else if ((displayType != null) && (DisplayTypeEnum.ERROR == displayType)) {
                this.error(cellStyle);
            } else if ((displayType != null) && (DisplayTypeEnum.MUSTRECORD == displayType)) {
                this.mustRecord(cellStyle);
            }
        } else {
            // A null displayType also lands here, so an unset display type gets the normal
            // borders.
            this.normal(cellStyle);
        }

        // 格式显示
        if (reprotCellType == ReportCellTypeEnum.AMOUNT) {
            // Excel-style format codes: a thousands separator with two decimals for amounts, four
            // decimals for percent, and "@" for text; other or null types set no format.
            cellStyle.setFm("#,##0.00");
        } else if (reprotCellType == ReportCellTypeEnum.DATE) {
            cellStyle.setFm("yyyy/MM/dd");
        } else if (reprotCellType == ReportCellTypeEnum.TEXT) {
            cellStyle.setFm("@");
        } else if (reprotCellType == ReportCellTypeEnum.PERCENT){
            cellStyle.setFm("#,##0.0000%");
        }
        return cellStyle;
    }

    /**
     * Writes a number into one contiguous slot with its most significant bit at ranges[0]; only
     * the first and last index are read, so the indexes must be consecutive. Example: 3 into {7,
     * 8, 9} is "11", padded to "011", which sets bits 8 and 9. Zero bits are skipped, never
     * cleared.
     */
    private void fillCellStyleMark(int ordinal, Integer[] ranges) {
        //位区间连续分配，只需起始和结束下标即可确定其余下标
        int start = ranges[0], end = ranges[ranges.length -1];
        if (start > BITSET_LENGTH) {
            throw new KDBizException(String.format("Exceed BitSet max length: currentInx=%d, maxInx=%d", start, BITSET_LENGTH));
        }
        String binaryStr = Integer.toBinaryString(ordinal);
        // A value needing more bits than the slot throws instead of spilling into the neighbouring
        // slot.
        if (binaryStr.length() > end - start + 1 ) {
            throw new KDBizException(String
                    .format("BitSet Save OutFlow: ordinal=%d, binary=%s, allocation range [%d, %d]", ordinal, binaryStr, start, end));
        }
        if(binaryStr.length() < (end - start + 1 )){
            StringBuffer sb = new StringBuffer(binaryStr);
            while(sb.length() < (end - start + 1)){
                sb = sb.insert(0, "0");
            }
            binaryStr = sb.toString();
        }
        for (int inx=start; inx<= end; inx ++){
            char ch = binaryStr.charAt(inx-start);
            if (ch == '1'){
                cellStyleMarkSet.set(inx);
            }
        }
    }

    /**
     * A false flag leaves its bit untouched rather than clearing it.
     */
    private void fillCellStyleMark(boolean flag, int inx) {
        if (inx > BITSET_LENGTH) {
            throw new KDBizException(String.format("Exceed BitSet max length: currentInx=%d, maxInx=%d", inx, BITSET_LENGTH));
        }
        if (flag) {
            cellStyleMarkSet.set(inx);
        }
    }

    /**
     * Holds the same fields as the outer class, with Java defaults (false, null, 0) for anything
     * not set. Each setter returns the builder for chaining, and build copies the current values
     * into a new DTO, so one builder can produce several instances.
     */
    public static class AuxiliaryCellStyleInfoBuilder {

        private boolean isLock;
        private boolean isSummary;
        private boolean isColSpanUp1;
        private boolean isRowSpanUp1;
        private boolean isFormula;
        private boolean isReferenceCell;
        private boolean isEmptyValue;
        private ReportCellTypeEnum reprotCellType;
        private DisplayTypeEnum displayType;
        private CellDimTypeEnum cellDimType;
        private VerticalAlignEnum verticalAlign;
        private HorizontalAlignEnum horizontalAlign;
        private short level;
        private SpecialColorEnum specialColor;

        public AuxiliaryCellStyleInfoBuilder() {

        }

        public AuxiliaryCellStyleInfoDTO build() {
            return new AuxiliaryCellStyleInfoDTO(this);
        }

        public AuxiliaryCellStyleInfoBuilder setReprotCellType(ReportCellTypeEnum reprotCellType) {
            this.reprotCellType = reprotCellType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setDisplayType(DisplayTypeEnum displayType) {
            this.displayType = displayType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setCellDimType(CellDimTypeEnum cellDimType) {
            this.cellDimType = cellDimType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setVerticalAlign(VerticalAlignEnum verticalAlign) {
            this.verticalAlign = verticalAlign;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setHorizontalAlign(HorizontalAlignEnum horizontalAlign) {
            this.horizontalAlign = horizontalAlign;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setLock(boolean lock) {
            isLock = lock;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setSummary(boolean summary) {
            isSummary = summary;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setLevel(short level) {
            this.level = level;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setColSpanUp1(boolean colSpanUp1) {
            isColSpanUp1 = colSpanUp1;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setRowSpanUp1(boolean rowSpanUp1) {
            isRowSpanUp1 = rowSpanUp1;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setSpecialColor(SpecialColorEnum specialColor) {
            this.specialColor = specialColor;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setFormula(boolean formula){
            isFormula = formula;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setReferenceCell(boolean isReferenceCell) {
            this.isReferenceCell = isReferenceCell;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setEmptyValue(boolean isEmptyValue) {
            this.isEmptyValue = isEmptyValue;
            return this;
        }

    }

    /**
     * The only way to create an instance; it copies each builder field once and leaves
     * cellStyleMarkSet empty.
     */
    private AuxiliaryCellStyleInfoDTO(AuxiliaryCellStyleInfoBuilder builder){
        this.specialColor = builder.specialColor;
        this.cellDimType = builder.cellDimType;
        this.reprotCellType = builder.reprotCellType;
        this.displayType = builder.displayType;
        this.horizontalAlign = builder.horizontalAlign;
        this.isColSpanUp1 = builder.isColSpanUp1;
        this.isLock = builder.isLock;
        this.isRowSpanUp1 = builder.isRowSpanUp1;
        this.isSummary = builder.isSummary;
        this.level = builder.level;
        this.verticalAlign = builder.verticalAlign;
        this.isEmptyValue = builder.isEmptyValue;
        this.isFormula = builder.isFormula;
        this.isReferenceCell = builder.isReferenceCell;
    }

}
