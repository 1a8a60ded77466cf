/*
 * Exercises the analysis report controller end to end on the example data. Most tests load a
 * report through ReportViewCapture or the host runner and read amounts back by row and column;
 * some first change the in-memory store, or a temporary copy of the data or argument files. One
 * test runs the processing actions by hand so a row leaf can be removed just before opening and
 * closing cells are computed. The rest cover the pre-check, the large board, export to xlsx and
 * the links to stock balances and forecast details.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import static host.HostRunSupport.run;
import static host.HostRunSupport.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.HostRunSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.mvc.view.analysereport.IAnalyseReportView;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportQueryServiceImpl;
import kd.tmc.cff.business.service.analysereport.impl.FormulaProcessV3Action;
import kd.tmc.cff.business.service.analysereport.impl.HideColAction;
import kd.tmc.cff.business.service.analysereport.impl.ReportDataProcessFixAction;
import kd.tmc.cff.business.service.analysereport.impl.ReportStructBuildAction;
import kd.tmc.cff.business.service.analysetpl.AnalyseTplReportTemplateBuildAction;
import kd.tmc.cff.spread.widget.core.Book;

class AnalyseReportControllerTest {

    /**
     * Prefix of the argument files; each call below appends a file name to it.
     */
    private static final String ARGS = "stubs/host/args/";

    // Rows: 3 sales receipts, 4 other receipts, 7 salary payments, 8 opening, 9 net, 10 closing;
    // cols: 1/2 = 2026-12 forecast/practical, 3 = 2027-01 forecast, 4 = 2027-02 forecast.
    @Test
    void loadReportFillsForecastOpeningAndHistoryAmounts() throws Exception {
        // pushed is read by view method name (tab name, warning, report book), cache by cache key.
        ReportViewCapture report = ReportViewCapture.loadReport(ARGS + "report.json");
        assertEquals("Monthly cash flow analysis", report.pushed.get("updateTabName"));
        assertNull(report.pushed.get("showWarnMessage"));
        assertTrue(report.cache.containsKey("cache_cell_meta"));
        assertAmount(20000, report.amount(8, 1));
        assertAmount(3000, report.amount(4, 3));
        // 100 USD at the 7.1 rate of the standard table, in the report currency CNY
        assertAmount(710, report.amount(7, 3));
        // 1910 is the practical amount of sales receipts in 2026-12.
        assertAmount(1910, report.amount(3, 2));
        // opening of a period is the closing of the one before; closing = opening + net
        assertAmount(report.amount(10, 1), report.amount(8, 3));
        // Closing = opening + net must hold in every column 1 to 4, forecast and practical alike.
        for (int col = 1; col <= 4; col++) {
            assertAmount(report.amount(8, col).add(report.amount(9, col)), report.amount(10, col));
        }
        Book book = (Book) report.pushed.get("updateReport");
        // These are counts, last index + 1, so the sheet spans rows 0 to 11 and columns 0 to 5.
        assertEquals(12, book.getSheet().getRowEndInx());
        assertEquals(5, book.getSheet().getColEndInx());
    }

    // Model 9500140 computes net cash flow as [1301]-100; org 1002 in CNY has no forecast inflow.
    @Test
    void constantAfterMinusCountsWhenTheOperandIsZero() throws Exception {
        ReportViewCapture report = ReportViewCapture.loadReport(ARGS + "report-constant.json");
        // The zero operand still yields 0 - 100 = -100 rather than dropping the constant.
        assertAmount(-100, report.amount(9, 1));
        // By the opening/closing rule, 19900 is the 2026-12 closing: an opening of 20000 plus the
        // -100 net.
        assertAmount(19900, report.amount(8, 3));
    }

    // Scheme 9500110 is 511 with Currency at column level 2 with a subtotal: cols 5/6 = 2026-12 currency
    // subtotal forecast/practical, 12 = 2027-02 subtotal; rows 9 opening, 11 closing.
    @Test
    void currencySubtotalKeepsTheColumnPeriod() throws Exception {
        ReportViewCapture report = ReportViewCapture.loadReport(ARGS + "report-currency-col.json");
        assertAmount(20000, report.amount(11, 5));
        // Forecast and practical subtotal columns of the same month close at different amounts
        // (20000 and 21300), so each keeps its own column type.
        assertAmount(21300, report.amount(11, 6));
        // By the rule that an opening is the previous closing, 22900 at column 12 is the 2027-01
        // subtotal closing carried into 2027-02.
        assertAmount(22900, report.amount(9, 12));
    }

    // Scheme 9500130 is 511 with a period total (cols 5/6). With the opening row (8) left without a
    // leaf header, its total cells show "--" and the closing total (row 10) is still the last period's.
    @Test
    void periodTotalGoesOnPastACellWithoutALeafHeader() throws Exception {
        // The store is loaded in-process because the actions below are called directly rather than
        // through a run.
        HostRunSupport.load();
        AnalyseReportDTO report = new AnalyseReportQueryServiceImpl()
                .loadAnalyseReportByParam(ReportViewCapture.arg(ARGS + "report-period-total.json", AnalyseReportQueryDTO.class));
        FundPlanSystem system = report.getSystem();
        AnalyseTplReportCalcModelDTO model = new AnalyseTplReportCalcModelDTO();
        // The actions share one calc model and run in list order: template, hidden columns, row
        // and column structure, then fixed data values; the formula action below runs last on the
        // same model.
        for (IReportDataProcessAction action : List.of(new AnalyseTplReportTemplateBuildAction(system, report.getAnalyseTplTemplateDTO()),
                new HideColAction(system, report.getAnalyseTplTemplateDTO()), new ReportStructBuildAction(system, report),
                new ReportDataProcessFixAction(system, report))) {
            action.execute(model);
        }
        // The formula action is subclassed only to drop the leaf with value 1321 from the row tree
        // before the opening and closing cells are handled, which leaves row 8 without a leaf
        // header; the rest of the step runs unchanged.
        new FormulaProcessV3Action(system, PredictionModelRepository.loadModel(501L), report) {
            @Override
            protected void handleBeginEndDataCell(AnalyseTplReportCalcModelDTO m, List<AnalyseTplReportCalcValDTO> cells,
                    CalcValColQueryIndex index, Map<Long, AccountMember> periodEndMap) {
                // Long.valueOf(1321).equals compares by value, so a Long leaf value matches and a
                // null one simply does not.
                m.getRowTree().getLeafList().removeIf(leaf -> Long.valueOf(1321).equals(leaf.getValue()));
                super.handleBeginEndDataCell(m, cells, index, periodEndMap);
            }
        }.execute(model);
        assertEquals("--", dataCell(model, 8, 5).getDisplayVal());
        // The value goes through String.valueOf so the comparison works whatever numeric type the
        // cell holds.
        assertAmount(20790, new BigDecimal(String.valueOf(dataCell(model, 10, 5).getValue())));
    }

    // Model 501 with a second item on the opening subject: the report loads as before.
    @Test
    void secondItemOnTheOpeningSubjectStillLoads() throws Exception {
        HostRunSupport.load();
        // The extra item is added to model 501 in the in-memory store after loading, so the
        // controller call below reads it without a data file copy.
        DynamicObject item = HostRunSupport.stored("cff_predictionmodel", 501L).getDynamicObjectCollection("items_treeentry").addNew();
        item.set("id", 5199L);
        item.set("items_subject", 1321L);
        item.set("items_inputtype", "4");
        item.set("items_inputmodel_real_tag", "561");
        ReportViewCapture report = new ReportViewCapture();
        // The controller runs in-process against a view proxy from ReportViewCapture, which
        // records what is pushed to the view.
        new AnalyseReportController(report.view(IAnalyseReportView.class))
                .loadAnalyseReport(ReportViewCapture.arg(ARGS + "report.json", AnalyseReportQueryDTO.class));
        assertAmount(20000, report.amount(8, 1));
    }

    // Scheme 9500130 with rows Forecast item / Project (subtotal) / Currency (subtotal), in CNY. Closing
    // balance: Alpha 3000 (row 66), Beta -1500 (row 68); the project subtotal's total (row 72, col 7) adds each once.
    @Test
    void closingProjectSubtotalAddsEachProjectOnce() throws Exception {
        HostRunSupport.load();
        DynamicObject scheme = HostRunSupport.stored("cff_analyse_scheme", 9500130L);
        // Only page dimension 401 is kept in the scheme layout.
        scheme.getDynamicObjectCollection("pagedimlyt_entry").removeIf(e -> e.getLong("pagedimlyt_dim.id") != 401L);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("rowdimlyt_entry");
        // The first row dimension loses its subtotal, and project (406) and currency (402) are
        // appended below it, each with a subtotal.
        rows.get(0).set("rowdimlyt_subtotal", false);
        for (long dim : new long[] {406L, 402L}) {
            DynamicObject row = rows.addNew();
            // addNew has already grown the list, so with one existing row the new rows get ids
            // 9500140 and 9500141 and levels 2 and 3.
            row.set("id", 9500138L + rows.size());
            row.set("rowdimlyt_dim", dim);
            row.set("rowdimlyt_subtotal", true);
            row.set("rowdimlyt_memberscope", "2");
            row.set("rowdimlyt_level", rows.size());
        }
        ReportViewCapture report = new ReportViewCapture();
        new AnalyseReportController(report.view(IAnalyseReportView.class)).loadAnalyseReport(ReportViewCapture.arg(
                variant(ARGS + "report-period-total.json", "[1011,1012]", "[1011]"), AnalyseReportQueryDTO.class));
        assertAmount(3000, report.amount(66, 7));
        // 1500 = 3000 + (-1500): Alpha and Beta each counted once in the project subtotal's total.
        assertAmount(1500, report.amount(72, 7));
    }

    private static AnalyseTplReportCalcValDTO dataCell(AnalyseTplReportCalcModelDTO model, int row, int col) {
        // Finds a cell by exact row and column in the calc model; a missing cell throws
        // IllegalStateException rather than yielding null.
        return model.getDataValList().stream().filter(c -> c.getRow() == row && c.getCol() == col).findFirst().orElseThrow(IllegalStateException::new);
    }

    @Test
    void preCheckAndLoadWarn() throws Exception {
        // For an unreleased scheme the check shows a warning asking to select another scheme and
        // returns false.
        String out = run("call", "AnalyseReportController", "beforeLoadParamCheck", ARGS + "report-unreleased.json");
        assertTrue(out.contains("showWarnMessage(\"当前所选择的分析方案未发布，请重新选择。\")"));
        assertTrue(out.contains("result: false"));
        ReportViewCapture south = ReportViewCapture.loadReport(ARGS + "report-south.json");
        // This report still loads, but the warning says the opening dimension combination data for
        // the period could not be fetched; only its start is matched.
        assertTrue(String.valueOf(south.pushed.get("showWarnMessage")).startsWith("对应期间下的期初维度组合数据获取失败"));
    }

    @Test
    void largeBoardGetsTheQuery() {
        String out = run("call", "AnalyseReportController", "loadAnalyseLargeBoard", ARGS + "report.json");
        // Only the start of the JSON query is matched: system, prediction model and scheme ids
        // taken from report.json.
        assertTrue(out.contains("view.showLargeBoard({\"systemId\":311,\"predictModelId\":501,\"analyseSchemeId\":511"));
    }

    @Test
    void exportWritesHeaderAndReportToXlsx() throws Exception {
        String out = run("call", "AnalyseReportController", "export", ARGS + "report.json");
        Path file = ReportViewCapture.downloaded(out);
        // The name ends in an eight-digit stamp, so the pattern does not pin a day.
        assertTrue(file.getFileName().toString().matches(".*预测分析报表_Group headquarters_\\d{8}\\.xlsx"));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
            XSSFSheet sheet = book.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            assertEquals("体系", text.formatCellValue(sheet.getRow(0).getCell(0)));
            assertEquals("Group cash flow forecast", text.formatCellValue(sheet.getRow(1).getCell(0)));
            assertEquals("Standard exchange rate table", text.formatCellValue(sheet.getRow(1).getCell(6)));
            assertEquals("Opening balance", text.formatCellValue(sheet.getRow(11).getCell(0)));
            // Sheet rows sit three below report rows because of the header block: report (8,1)
            // 20000 is sheet (11,1), and report (4,3) 3000 is sheet (7,3).
            assertEquals(20000d, sheet.getRow(11).getCell(1).getNumericCellValue());
            assertEquals(3000d, sheet.getRow(7).getCell(3).getNumericCellValue());
            assertEquals(2, sheet.getNumMergedRegions());
        }
        Files.deleteIfExists(file);
    }

    @Test
    void exportWithoutPeriodsFails() throws Exception {
        // Removing predictPeriodScope makes the export throw; run wraps the failure in an
        // IllegalStateException holding the printed output, so the message checked is the cause's.
        String args = variant(ARGS + "report.json", "\"predictPeriodScope\":[1112,1201,1202],", "");
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> run("call", "AnalyseReportController", "export", args));
        assertEquals("predictPeriodScope is null", e.getCause().getMessage());
    }

    @Test
    void exportWithoutTheModelHasNothingToExport() throws Exception {
        // An unknown model id leaves nothing to export, and the controller shows an error message
        // instead of throwing.
        String args = variant(ARGS + "report.json", "\"predictModelId\":501", "\"predictModelId\":9399999");
        assertTrue(run("call", "AnalyseReportController", "export", args).contains("view.showErrMessage([\"当前没有任何内容导出。\"])"));
    }

    @Test
    void linkToStockBalancesBehindTheOpening() {
        // Only an opening-balance cell of a current or historical period links to stock balances;
        // link-balance-none gets a warning asking for one such cell.
        assertTrue(run("call", "AnalyseReportController", "linkSearchStockBalance", ARGS + "link-balance.json")
                .contains("view.showStockBalanceList([591])"));
        assertTrue(run("call", "AnalyseReportController", "linkSearchStockBalance", ARGS + "link-balance-none.json")
                .contains("view.showWarnMessage(\"请选择当前或历史期间下的1个“期初额度”单元格进行联查"));
    }

    @Test
    void linkToForecastDetailsAndPredictionRecord() {
        // One link call both lists forecast bills and opens the prediction record.
        String out = run("call", "AnalyseReportController", "linkSearchForecastDetail", ARGS + "link-forecast.json");
        assertTrue(out.contains("view.showForecastList([611])"));
        assertTrue(out.contains("view.showPredictRecord(641)"));
        // A balance cell is refused with a warning asking for a value-type cell that is neither
        // subtotal nor total.
        assertTrue(run("call", "AnalyseReportController", "linkSearchForecastDetail", ARGS + "link-forecast-balance.json")
                .contains("view.showWarnMessage(\"请选择非小计/合计的“数值类型”单元格进行联查"));
    }

    // Model 501 with a second item on the opening subject: both links still answer.
    @Test
    void linksWithTwoItemsOnTheOpeningSubject() throws Exception {
        // Item index 6 of model 501 is deep-copied, given id 5199 and appended, so the original
        // item stays as it was and the model has two items on that subject.
        String file = HostRunSupport.dataWith(d -> d.get("cff_predictionmodel").forEach(m -> {
            if (m.get("id").asLong() == 501) {
                ((ArrayNode) m.get("items_treeentry")).add(((ObjectNode) m.get("items_treeentry").get(6).deepCopy()).put("id", 5199));
            }
        }));
        assertTrue(run("--data", file, "call", "AnalyseReportController", "linkSearchStockBalance", ARGS + "link-balance.json")
                .contains("view.showStockBalanceList([591])"));
        assertTrue(run("--data", file, "call", "AnalyseReportController", "linkSearchForecastDetail", ARGS + "link-forecast.json")
                .contains("view.showForecastList([611])"));
    }

    private static void assertAmount(Number expected, BigDecimal actual) {
        // compareTo ignores scale, so 20000 matches 20000.00; expected goes through toString so an
        // int or a BigDecimal both work.
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(actual), "expected " + expected + " but was " + actual);
    }
}
