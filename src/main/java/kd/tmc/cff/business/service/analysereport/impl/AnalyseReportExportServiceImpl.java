/*
 * Exports a prediction analysis report to an xlsx file and returns a temporary download URL.
 * exportExcel loads the report and its calc model, then exportExcelByReportQueryResult adds a
 * two-row parameter header, shifting every body row of the calc model down by three. The model is
 * turned into a spreadsheet Book, and its cells are written into a POI workbook with merges,
 * percent formats and clamped column widths. The workbook is buffered in memory and stored in the
 * temporary file cache. The header step changes the calc model passed in, so it must run before
 * convertModelToBook, and only once per model.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportExportResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryResultDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportValueType;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.spread.CellStyleUnit;
import kd.tmc.cff.business.service.analysereport.AnalyseReportExportService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportSpreadDataService;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.DisplayTypeEnum;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description：智能预测分析报表导出excel 服务实现
 */
public class AnalyseReportExportServiceImpl implements AnalyseReportExportService {

    private static Log logger = LogFactory.getLog(AnalyseReportExportServiceImpl.class);

    /**
     * Lower and upper bounds that adaptiveWidth applies, in POI column-width units of 1/256 of a
     * character width.
     */
    private static final Integer MIN_COL_WIDTH = 2474;

    private static final Integer MAX_COL_WIDTH = 6570;

    /**
     * Rows by which the report body is pushed down, making room for the header labels on row 0 and
     * their values on row 1; row 2 stays free when the body starts at row 0.
     */
    private static final Integer HEADER_OFFSET_NUM = 3;

    /**
     * Column order matters: addExcelReportHeader swaps entries 2 and 3 for the system's own
     * dimension names, drops the last entry unless the query is a prediction record, and writes
     * the value row in this same order.
     */
    private static final String[] REPORT_PLAN_HEADER = {ResManager.loadKDString("体系", "AnalyseReportExportService_10", "tmc-cff-business"), ResManager.loadKDString("分析方案", "AnalyseReportExportService_11", "tmc-cff-business")
            ,ResManager.loadKDString("预测组织", "AnalyseReportExportService_12", "tmc-cff-business"), ResManager.loadKDString("币种", "AnalyseReportExportService_13", "tmc-cff-business")
            ,ResManager.loadKDString("报告币", "AnalyseReportExportService_14", "tmc-cff-business"), ResManager.loadKDString("货币单位", "AnalyseReportExportService_15", "tmc-cff-business")
            ,ResManager.loadKDString("汇率表", "AnalyseReportExportService_16", "tmc-cff-business"),ResManager.loadKDString("汇率日期", "AnalyseReportExportService_17", "tmc-cff-business")
            ,ResManager.loadKDString("新增业务模拟", "AnalyseReportExportService_18", "tmc-cff-business"), ResManager.loadKDString("智能预测记录", "AnalyseReportExportService_19", "tmc-cff-business")};

    private AnalyseReportQueryServiceImpl queryService = new AnalyseReportQueryServiceImpl();

    private AnalyseReportSpreadDataService spreadDataService = new AnalyseReportSpreadDataServiceImpl();

    @Override
    public AnalyseReportExportResultDTO exportExcel(AnalyseReportQueryDTO queryDTO) {
        // Loads the report together with its built calc model; either part may come back null.
        AnalyseReportQueryResultDTO resultDTO = queryService.loadAnalyseReportWithBuildModelByParam(queryDTO);
        return exportExcelByReportQueryResult(queryDTO,resultDTO);
    }

    @Override
    public AnalyseReportExportResultDTO exportExcelByReportQueryResult(AnalyseReportQueryDTO queryDTO, AnalyseReportQueryResultDTO resultDTO) {
        AnalyseReportDTO analyseReportDTO = resultDTO.getAnalyseReportDTO();
        AnalyseTplReportCalcModelDTO calcModelDTO = resultDTO.getCalcModelDTO();

        // With no report or no model, nothing is written and an error result is returned.
        if(analyseReportDTO == null || calcModelDTO == null) {
            return AnalyseReportExportResultDTO.error(String.format(ResManager.loadKDString("当前没有任何内容导出。", "AnalyseReportExportService_3", "tmc-cff-business")));
        }
        Long predictOrgId = queryDTO.getPredictOrgId();
        FundPlanSystem system = analyseReportDTO.getSystem();
        // The predicting organisation is resolved as a member of the system's main org dimension,
        // and the assertion rejects a null member before its name is used in the file name.
        DimMember orgMember = system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(predictOrgId);
        CffAssertUtil.isNotNull(orgMember, "org is null");
        // The file name takes the form "<report label>_<org name>_<today as yyyyMMdd>.xlsx".
        String excelName = String.format("%s_%s_%s.xlsx", ResManager.loadKDString("预测分析报表", "AnalyseReportExportService_0", "tmc-cff-business")
                        , orgMember.getName(), DateUtils.formatString(new Date(), "yyyyMMdd"));
        // Holds a single sheet; createSheet prefixes the key with its 1-based index, so the sheet
        // ends up named "1_sheetName".
        Map<String, Sheet> sheetMap = new LinkedHashMap<>(16);

        // Adds header cells to the calc model and shifts its body rows in place, so it has to run
        // before convertModelToBook reads the model.
        this.addExcelReportHeader(analyseReportDTO,calcModelDTO,queryDTO);

        Book book = spreadDataService.convertModelToBook(calcModelDTO);
        sheetMap.put("sheetName", book.getSheet());
        XSSFWorkbook xssfWB = generateWorkBook(sheetMap,excelName);
        // Guards the null that generateWorkBook returns for an empty sheet map.
        if(EmptyUtil.isEmpty(xssfWB)) {
            return  AnalyseReportExportResultDTO.error(String.format(ResManager.loadKDString("当前%1$s没有任何内容导出。", "AnalyseReportExportService_1", "tmc-cff-business"), excelName));
        }
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = null;
        try {
            // The workbook is serialised into a byte buffer, and those bytes are handed to the
            // temp-file cache as an input stream.
            outStream = new ByteArrayOutputStream();
            xssfWB.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = createTmpfile(inStream, excelName);
        } catch (IOException e) {
            logger.error(e);
            String errMsg = ResManager.loadKDString("导出失败: %1$s", "AnalyseReportExportService_2", "tmc-cff-business");
            return AnalyseReportExportResultDTO.error(String.format(errMsg, e.getMessage()));
        } finally {
            // Closes both streams and the workbook on every path; inStream was already closed by
            // createTmpfile, so it is closed a second time here, quietly.
            IOUtils.closeAllQuietly(new AutoCloseable[]{outStream, inStream, xssfWB});
        }
        return AnalyseReportExportResultDTO.success(url);
    }

    /**
     * 根据 sheet 数据生成 Excel 工作簿
     *
     * @param sheetMap - sheet 名称与数据
     * @param name - 文件名
     * @return {@link XSSFWorkbook}，没有内容时返回 null
     */
    private XSSFWorkbook generateWorkBook(Map<String, Sheet> sheetMap,String name){
        logger.info(String.format("开始导出 %s 报表: 共 %s Sheet页。",name, sheetMap.size()));
        if(EmptyUtil.isEmpty(sheetMap)){
            logger.info(String.format("当前 %s 没有任何内容导出。",name));
            return null;
        }
        // One CellStyleUnit per workbook, because POI cell styles belong to a workbook and cannot
        // be shared with another one.
        XSSFWorkbook xssfWB = new XSSFWorkbook();
        CellStyleUnit cellStyleUnit = new CellStyleUnit(xssfWB);
        Set<Map.Entry<String, Sheet>> entries = sheetMap.entrySet();
        for (Map.Entry<String, Sheet> entry : entries) {
            String sheetName = entry.getKey();
            List<Cell> dataSource = entry.getValue().getCellList();
            XSSFSheet sheet = this.createSheet(xssfWB,sheetName);
            // Null cells are dropped and the rest are grouped by row index, so each POI row is
            // created exactly once. Row order in the map does not matter, because rows are
            // addressed by index.
            Map<Integer, List<Cell>> cellsByRowMap = dataSource.stream().filter(Objects::nonNull).sorted(Comparator.comparingInt(Cell::getRow)).collect(Collectors.groupingBy(Cell::getRow));
            Set<Map.Entry<Integer, List<Cell>>> rowEntrys = cellsByRowMap.entrySet();
            List<Cell> needMergeCells = new ArrayList<>(10);
            // Collects every column that holds a cell, so widths can be sized once, after all rows
            // are written.
            Set<Integer> cols = new HashSet<>(10);
            for (Map.Entry<Integer, List<Cell>> rowEntry : rowEntrys) {
                buildSheetRow(rowEntry,sheet,cols,cellStyleUnit,xssfWB);
                // Any cell whose row span or column span is not 1 is merged later, once every row
                // exists and the anchor cell can be found.
                List<Cell> spanCells = rowEntry.getValue().stream().filter(Objects::nonNull).filter(o -> o.getColSpan() != 1 || o.getRowSpan() != 1).collect(Collectors.toList());
                needMergeCells.addAll(spanCells);
            }
            for (Cell mergeCell : needMergeCells) {
                int firstRow = mergeCell.getRow();
                // Example: a cell at row 4, col 1 with rowSpan 2 and colSpan 3 gives a merged
                // region of rows 4 to 5 and columns 1 to 3.
                int lastRow = firstRow + mergeCell.getRowSpan() - 1;
                int firstCol = mergeCell.getCol();
                int lastCol = firstCol + mergeCell.getColSpan() - 1;
                this.mergeCellRegion(sheet, firstRow, lastRow, firstCol, lastCol);
                this.setMergeCellStyle(sheet,firstRow,lastRow, firstCol, lastCol);
            }
            // Widths are sized after merging, so autoSizeColumn can take the merged regions into
            // account.
            for (Integer col : cols) {
                this.adaptiveWidth(sheet,col);
            }
        }
        return xssfWB;
    }

    private void buildSheetRow(Map.Entry<Integer, List<Cell>> rowEntry, XSSFSheet sheet,Set<Integer> cols,CellStyleUnit cellStyleUnit,XSSFWorkbook xssfWB) {
        // Each row is created once, from its map key, with a fixed height of 22 points.
        XSSFRow row = sheet.createRow(rowEntry.getKey());
        row.setHeightInPoints(22F);
        List<Cell> cells = rowEntry.getValue();
        for (Cell cell : cells) {
            cols.add(cell.getCol());
            XSSFCell xssfCell = row.createCell(cell.getCol());
            Object value = cell.getDisplayValue();
            String displayVal = Optional.ofNullable(value).map(Object::toString).orElse("");
            // Amount cells become numeric by parsing the display string with BigDecimal, so a
            // non-empty display value must be numeric text; an empty value becomes an empty string
            // cell.
            if (cell.getCellType() == CellTypeEnum.AMOUNT) {
               if (EmptyUtil.isNoEmpty(displayVal)) {
                   xssfCell.setCellValue(new BigDecimal(displayVal).doubleValue());
               } else {
                   xssfCell.setCellValue("");
               }
            }else if (cell.getCellType() == CellTypeEnum.PERCENT) {
                // 百分比设为数值类型单元格格式
                BigDecimal bigDecimalValue = CommonUtils.getBigDecimalValue(value);
                xssfCell.setCellValue(bigDecimalValue.doubleValue());
            }else {
                // Every other type is written as trimmed text.
                xssfCell.setCellValue(displayVal.trim());
            }
            // A formula replaces the value set above and loses its first character. For example
            // "=SUM(A1:A3)" becomes "SUM(A1:A3)", because POI takes formulas without the leading
            // sign.
            if (EmptyUtil.isNoEmpty(cell.getFormula())) {
                xssfCell.setCellFormula(cell.getFormula().substring(1));
            }
            // The style comes from the shared CellStyleUnit, and percent cells then get their
            // number format added.
            XSSFCellStyle xssfCellStyle = cellStyleUnit.obtainEntityUnit(cell);
            customStyles(xssfCellStyle,cell,xssfWB);
            xssfCell.setCellStyle(xssfCellStyle);

        }
    }

    /**
     * Copies the anchor cell's style onto every cell that is missing inside a merged region, so
     * borders and fills cover the whole region. Cells that already exist keep their own style, and
     * if the anchor itself is missing nothing is done.
     */
    private void setMergeCellStyle(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        XSSFRow row = sheet.getRow(firstRow);
        XSSFCell mergeCell = row.getCell(firstCol);
        if (mergeCell == null) {
            return;
        }
        XSSFCellStyle cellStyle = mergeCell.getCellStyle();
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            XSSFRow xssfRow = sheet.getRow(rowIndex);
            if (xssfRow == null) {
                xssfRow = sheet.createRow(rowIndex);
            }
            for (int colIndex = firstCol; colIndex <= lastCol; colIndex++) {
                XSSFCell xssfCell = xssfRow.getCell(colIndex);
                if (xssfCell == null) {
                    xssfCell = xssfRow.createCell(colIndex);
                    xssfCell.setCellStyle(cellStyle);
                }
            }
        }
    }

    private XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        //列出特殊字符进行匹配
        name = name.replaceAll("[/|\"|'|\\\\|*|?|\\[|\\]]", " ");
        // The 1-based sheet index is used as a prefix, which keeps names unique within the
        // workbook: the first sheet becomes "1_<name>", or "sheet_1" when the name is empty.
        int index = wb.getNumberOfSheets() + 1;
        XSSFSheet sheet;
        if (EmptyUtil.isNotEmpty(name)) {
            sheet = wb.createSheet(String.format("%s_%s", index, name));
        } else {
            sheet = wb.createSheet(String.format("sheet_%s", index));
        }
        return sheet;

    }

    /**
     * 暂存内容到临时文件缓存
     *
     * @param inStream - 文件流
     * @param name - file name
     * @return url
     * @throws IOException
     */
    private String createTmpfile(InputStream inStream, String name) throws IOException {
        String url = null;
        // Passed unchanged to saveAsUrl as the cache entry's timeout.
        int timeout = 10000;
        try {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, inStream, timeout);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("生成Excel临时文件失效：%1$s，%2$s。", "IReportFormsExport_0", "tmc-fpm-business"), name, e.getMessage()));
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
        return url;
    }

    private void adaptiveWidth(XSSFSheet sheet, int col) {
        // Auto-sizes the column, counting merged cells, then clamps the width. Example: 2000
        // becomes 2474 and 7000 becomes 6570, while 3000 is padded by seven characters (256 × 7 =
        // 1792) to 4792.
        sheet.autoSizeColumn(col, true);
        int cellWidth = sheet.getColumnWidth(col);
        if (cellWidth < MIN_COL_WIDTH) {
            sheet.setColumnWidth(col, MIN_COL_WIDTH);
        } else if (cellWidth > MAX_COL_WIDTH) {
            sheet.setColumnWidth(col, MAX_COL_WIDTH);
        } else {
            sheet.setColumnWidth(col, cellWidth + 256 * 7);
        }
    }

    private void mergeCellRegion(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }

    private void customStyles(XSSFCellStyle xssfCellStyle, Cell cell,XSSFWorkbook xssfWB) {
        // Percent cells get a two-decimal percentage format with thousands separators, so a value
        // of 0.1234 displays as 12.34%.
        if (cell.getCellType() == CellTypeEnum.PERCENT) {
            XSSFCreationHelper creationHelper = xssfWB.getCreationHelper();
            xssfCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0.00%"));
        }
    }

    /**
     * Builds the parameter header in the calc model: labels go on row 0 in the ext value list, and
     * values go on row 1 in the data value list. All existing body, row-dimension and
     * column-dimension cells move down by HEADER_OFFSET_NUM.
     */
    private void addExcelReportHeader(AnalyseReportDTO report, AnalyseTplReportCalcModelDTO currReportCalcModel, AnalyseReportQueryDTO queryDTO) {
        FundPlanSystem system = report.getSystem();
        AnalyseTplTemplateDTO analyseTplTemplateDTO = report.getAnalyseTplTemplateDTO();
        DimMember orgMember = system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(queryDTO.getPredictOrgId());
        CffAssertUtil.isNotNull(orgMember, "org is null");
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // Maps currency member ids to names; when an id appears twice, the first name is kept.
        Map<Long, String> currencyMemberMap = currencyDim.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, DimMember::getName, (a, b) -> a));
        List<Long> currencyId = Optional.ofNullable(queryDTO.getPredictCurrencyId()).orElseGet(ArrayList::new);
        // Names of the selected predict currencies are joined with ";". Ids with no matching
        // member are dropped, and the default is "-".
        String currencyName = CommonUtils.getStringValueOrDefault(currencyId.stream().
                map(currencyMemberMap::get).filter(EmptyUtil::isNoEmpty).collect(Collectors.joining(";")), "-");
        // Shows "-" when the report currency id matches no currency member.
        String reportCurrencyName = Optional.ofNullable(currencyMemberMap.get(queryDTO.getReportCurrencyId())).map(Object::toString).orElse("-");
        String amountUnitName = Optional.ofNullable(report.getAmountUnitEnum()).map(AmountUnitEnum::getName).orElse("-");
        Long exchangeRateTableId = queryDTO.getExrateTable();
        String exchangeRateDateStr = Optional.ofNullable(queryDTO.getExchangeRateDate()).map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElse("-");
        List<String> predictDataBillNos = Optional.ofNullable(queryDTO.getPredictDataBillNos()).orElseGet(ArrayList::new);
        String billNoStr = CommonUtils.getStringValueOrDefault(predictDataBillNos.stream().filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.joining(";")), "-");
        // One TEXT value type is shared by every header cell.
        AnalyseTplReportValueType valType = new AnalyseTplReportValueType();
        valType.setReportCellType(ReportCellTypeEnum.TEXT);
        List<String> filterDimType = Arrays.asList(CffDimensionEnum.ORG.getNumber(), CffDimensionEnum.CURRENCY.getNumber());
        // Loads the system's own display names for its org and currency dimensions, keyed by the
        // basedata number. Header columns 2 and 3 use these names and fall back to the enum names
        // when none is configured.
        Map<Object, DynamicObject> dimNameMap = BusinessDataServiceHelper.loadFromCache("cff_dimension", String.join(",", "cffname", "basedata"),
                new QFilter[]{new QFilter("bodysystem", "=", system.getId()),new QFilter("basedata", "in", filterDimType)});
        Map<String,String> dimMap = dimNameMap.values().stream().collect(Collectors.toMap(k -> k.getString("basedata"), v -> v.getString("cffname"), (a, b) -> a));
        List<AnalyseTplReportCalcValDTO> headerDescCalcVals = new ArrayList<>(REPORT_PLAN_HEADER.length);
        int headLen = REPORT_PLAN_HEADER.length;
        // The last label, the prediction record, is left out unless the query is a prediction
        // record.
        if (!queryDTO.isPredictionRecord()) {
            headLen--;
        }
        for (int i = 0; i < headLen; i++) {
            String name = REPORT_PLAN_HEADER[i];
            if (i == 2) {
                name = dimMap.getOrDefault(CffDimensionEnum.ORG.getNumber(), CffDimensionEnum.ORG.getName());
            }
            if (i == 3) {
                name = dimMap.getOrDefault(CffDimensionEnum.CURRENCY.getNumber(), CffDimensionEnum.CURRENCY.getName());
            }
            // Label cells are created disabled, and the value cells below them are enabled.
            headerDescCalcVals.add(createCalcVal(name, valType, 0, i, false));
        }
        // Replaces the model's ext value list with the header labels.
        currReportCalcModel.setExtValList(headerDescCalcVals);
        // Values follow the label order: system in col 0 through to the predict bill numbers in
        // col 8, plus the prediction record's bill number in col 9 when present.
        int row = 1;
        int col = 0;
        List<AnalyseTplReportCalcValDTO> headerValCalcVals = new ArrayList<>(REPORT_PLAN_HEADER.length);
        headerValCalcVals.add(createCalcVal(system.getName(), valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(analyseTplTemplateDTO.getName(), valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(orgMember.getName(), valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(currencyName, valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(reportCurrencyName, valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(amountUnitName, valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(getExchangeRateTableName(exchangeRateTableId), valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(exchangeRateDateStr, valType, row, col++, true));
        headerValCalcVals.add(createCalcVal(billNoStr, valType, row, col++, true));
        if (queryDTO.isPredictionRecord()) {
            Long predictionRecordId = queryDTO.getPredictionRecordId();
            // Looks up the prediction record's bill number; when the record is not found, the cell
            // is left empty.
            DynamicObject recordBill = QueryServiceHelper.queryOne("cff_predictionrecord", "billno",
                    new QFilter[]{new QFilter("id", "=", predictionRecordId)});
            headerValCalcVals.add(createCalcVal(recordBill != null ? recordBill.getString("billno") : "" ,
                    valType, row, col++, true));
        }
        List<AnalyseTplReportCalcValDTO> dataValList = currReportCalcModel.getDataValList();
        // Body rows are shifted before the header values are appended to the same list. This order
        // keeps the new row-1 values from being shifted too.
        dataValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        dataValList.addAll(headerValCalcVals);
        List<AnalyseTplReportCalcValDTO> rowDimValList = currReportCalcModel.getRowDimValList();
        // Row and column dimension cells are shifted by the same offset, so they stay aligned with
        // the body data.
        rowDimValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        List<AnalyseTplReportCalcValDTO> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
    }


    /**
     * Returns "-" when no table id is given or when no exchange-rate table matches it.
     */
    private String getExchangeRateTableName(Long exchangeRateTableId) {
        String exchangeRateTableStr = "-";
        if(EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = QueryServiceHelper.queryOne("bd_exratetable","name",new QFilter[]{new QFilter("id","=",exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElse("-");
        }
        return exchangeRateTableStr;
    }

    /**
     * Creates a plain 1×1 cell that is not a summary. Its display text is the value's toString, or
     * "-" when the value is null.
     */
    private AnalyseTplReportCalcValDTO createCalcVal(Object value, AnalyseTplReportValueType type, int row, int col, boolean isEnable) {
        AnalyseTplReportCalcValDTO calcVal = new AnalyseTplReportCalcValDTO();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setValueType(type);
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElse("-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }

}
