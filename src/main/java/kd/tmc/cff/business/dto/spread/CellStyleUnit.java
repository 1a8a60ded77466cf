/*
 * Turns cells into Apache POI XSSFCellStyle objects for one XSSFWorkbook, reusing a single style
 * for each group of cells that look alike. obtainEntityUnit builds a string key from the cell's
 * background and font color, lock, horizontal alignment, indent level and amount type. A cache hit
 * returns the shared style; a miss copies the blank default style, fills it in
 * createCommonCellStyle and stores it under that key. Cells with the same key share one object, so
 * changing a returned style changes every cell that uses it.
 */
package kd.tmc.cff.business.dto.spread;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cff.business.utils.ExcelUtils;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellStyleUnit {

    /**
     * Maps group key to style; this instance owns it and never empties it, so entries last as long
     * as the CellStyleUnit.
     */
    private Map<String, XSSFCellStyle> units = null;
    private XSSFWorkbook xssfWB = null;
    /**
     * 默认的样式
     */
    private XSSFCellStyle defaultCellStyle = null;

    /**
     * 对象初始化
     *
     * @param xssfWB 工作簿
     */
    public CellStyleUnit(XSSFWorkbook xssfWB) {
        this.xssfWB = xssfWB;
        this.units = new HashMap<>(16);
        // Created once per instance as the blank template that every cached style is copied from.
        this.defaultCellStyle = xssfWB.createCellStyle();
    }

    /**
     * 获取同组克隆
     *
     * @param cell 单元格
     * @return 同组共用的样式
     */
    public XSSFCellStyle obtainEntityUnit(Cell cell) {

        String key = generateGroupKey(cell);
        XSSFCellStyle xssfCellStyle = this.units.get(key);
        if (xssfCellStyle != null) {
            return xssfCellStyle;
        }

        // Works on a copy so the template stays blank for later misses.
        XSSFCellStyle newCellStyle = defaultCellStyle.copy();

        // 创建全新的样式
        createCommonCellStyle(cell, newCellStyle);
        units.put(key, newCellStyle);

        return newCellStyle;
    }

    private XSSFCellStyle createCommonCellStyle(Cell cell, XSSFCellStyle style) {

        CellStyleInfo styleInfo = cell.getStyleInfo();

        // A fill is set only when the converted background has exactly three components; otherwise
        // the style keeps no fill.
        int[] bkcRGB = ExcelUtils.toRGB(styleInfo.getBkc());
        if (bkcRGB != null && bkcRGB.length == 3) {
            XSSFColor color = new XSSFColor(new java.awt.Color(bkcRGB[0], bkcRGB[1], bkcRGB[2]), new DefaultIndexedColorMap());
            style.setFillForegroundColor(color);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }

        int[] frcRGB = ExcelUtils.toRGB(styleInfo.getFrc());
        // Each new style gets its own font, shared by every cell in its group. The font name is
        // loaded as a localizable resource and the size is fixed at 10 points.
        XSSFFont font = this.xssfWB.createFont();
        if (frcRGB != null && frcRGB.length == 3) {
            XSSFColor color = new XSSFColor(new Color(frcRGB[0], frcRGB[1], frcRGB[2]), new DefaultIndexedColorMap());
            font.setColor(color);
        }
        font.setFontName(ResManager.loadKDString("宋体", "CellStyleUnit_0", "tmc-fpm-business", new Object[0]));
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);

        style.setLocked(cell.isLock());

        //水平对齐方式
        int hAlign = styleInfo.getHa();
        // POI's HorizontalAlignment.forInt indexes its constants, the first being GENERAL, so the
        // +1 shift maps 0 to LEFT; codes outside POI's range throw.
        style.setAlignment(HorizontalAlignment.forInt(hAlign + 1));
        //垂直对齐反式
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        // 数据格式
        DataFormat dataFormat = this.xssfWB.createDataFormat();
        // Amount cells are forced to right alignment over the stored ha value.
        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            style.setDataFormat(dataFormat.getFormat("#,##0.00"));
            // 金额类型 右对齐
            style.setAlignment(HorizontalAlignment.RIGHT);
        }
        // 缩进
        if (cell.getLevel() > 0) {
            // Runs after the amount branch, so an indented amount cell ends up left-aligned.
            style.setIndention((short) cell.getLevel());
            style.setAlignment(HorizontalAlignment.LEFT);
        }

        // 边框
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);

        // All four borders are thin in one fixed color; no border fields from CellStyleInfo are
        // read.
        XSSFColor color = new XSSFColor();
        color.setRGB(new byte[]{(byte) 0xb2, (byte) 0xb2, (byte) 0xb2});

        style.setTopBorderColor(color);
        style.setBottomBorderColor(color);
        style.setLeftBorderColor(color);
        style.setRightBorderColor(color);

        return style;
    }

    /**
     * Joins the parts with "_" in a fixed order. For example, with no converted colors, an
     * unlocked, unindented amount cell with ha 2 gives "000_000_unlock_2_unindent_amount". Each
     * cell input that createCommonCellStyle reads is part of the key.
     */
    private String generateGroupKey(Cell cell) {

        List<String> flags = new ArrayList<>(6);

        CellStyleInfo styleInfo = cell.getStyleInfo();

        int[] bkcRGBArrays = ExcelUtils.toRGB(styleInfo.getBkc());
        String bkcRGB = "000";
        if (null != bkcRGBArrays) {
            bkcRGB = String.format("%1$d,%2$d,%3$d",
                    bkcRGBArrays[0],
                    bkcRGBArrays[1],
                    bkcRGBArrays[2]);
        }
        flags.add(bkcRGB);

        int[] frcRGBArrays = ExcelUtils.toRGB(styleInfo.getFrc());
        String frcRGB = "000";
        if (null != frcRGBArrays) {
            frcRGB = String.format("%1$d,%2$d,%3$d",
                    frcRGBArrays[0],
                    frcRGBArrays[1],
                    frcRGBArrays[2]);
        }
        flags.add(frcRGB);

        if (cell.isLock()) {
            flags.add("lock");
        } else {
            flags.add("unlock");
        }

        int hAlign = styleInfo.getHa();
        flags.add(String.format("%1$d", hAlign));

        if (cell.getLevel() > 0) {
            flags.add("indent");
            flags.add(Integer.toString(cell.getLevel()));
        } else {
            flags.add("unindent");
        }

        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            flags.add("amount");
        }

        return flags.stream().collect(Collectors.joining("_"));
    }
}
