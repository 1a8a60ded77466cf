/*
 * Tests the multi-dimension search report: which members the searched dimension offers, how the
 * current selection is sliced by that dimension into rows, and the xlsx export. Argument variants
 * are made by text replacement in multidim.json, so each from string must match that file's
 * spacing exactly or the copy stays unchanged. Two tests call the controller in-process after
 * loading the store; the others go through the host runner.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import static host.HostRunSupport.load;
import static host.HostRunSupport.run;
import static host.HostRunSupport.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.tmc.cff.business.dto.analysereport.MultiDimSearchReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.mvc.view.analysereport.IMultiDimSearchView;
import kd.tmc.cff.common.enums.DimLocationEnum;

class MultiDimSearchReportControllerTest {

    private static final String MULTIDIM = "stubs/host/args/multidim.json";

    @Test
    void memberScopeOfTheSearchedDimension() throws Exception {
        // The project search (406) on the example selection offers three members.
        assertTrue(run("call", "MultiDimSearchReportController", "loadMemberScopeIdsByParam", MULTIDIM)
                .contains("result: [1501,1502,1509]"));
        // a period search is not covered: no candidates
        assertTrue(run("call", "MultiDimSearchReportController", "loadMemberScopeIdsByParam",
                variant(MULTIDIM, "\"dimensionId\": 406", "\"dimensionId\": 403")).contains("result: []"));
        // a subject search on a selection without a subject: no candidates
        assertTrue(run("call", "MultiDimSearchReportController", "loadMemberScopeIdsByParam",
                variant(variant(MULTIDIM, "\"dimensionId\": 406", "\"dimensionId\": 404"), "[404, 403, 405], \"memberIdList\": [1302, ", "[403, 405], \"memberIdList\": ["))
                .contains("result: []"));
    }

    // Rows: the selected subject (sales receipts) split by project; cols 2/3 = 2026-12 forecast/practical, 4 = 2027-01.
    @Test
    void loadSlicesTheSelectionByProject() throws Exception {
        // The store is loaded here because the controller is called directly rather than through a
        // run.
        load();
        ReportViewCapture report = new ReportViewCapture();
        new MultiDimSearchReportController(report.view(IMultiDimSearchView.class))
                .loadMultiDimAnalyseReportByParam(ReportViewCapture.arg(MULTIDIM, MultiDimSearchReportQueryDTO.class));
        assertTrue(report.cache.containsKey("cache_cell_meta"));
        // Column 0 carries the selected subject and column 1 the project, so rows 2 to 4 hold
        // projects 1501, 1502 and 1509.
        assertEquals(1302L, report.cell(2, 0).getValue());
        assertEquals(1501L, report.cell(2, 1).getValue());
        assertEquals(1509L, report.cell(4, 1).getValue());
        // Project 1501 in 2026-12 practical holds the full 1910 of sales receipts seen in the main
        // report.
        assertEquals(0, new BigDecimal(1910).compareTo(report.amount(2, 3)));
    }

    // Project already on the columns: the search moves it to the rows, and it is not left on the columns too.
    @Test
    void searchedDimensionOnTheColumnsMovesToTheRows() throws Exception {
        load();
        MultiDimSearchReportQueryDTO query = ReportViewCapture.arg(MULTIDIM, MultiDimSearchReportQueryDTO.class);
        // Index 2 of the page dimensions is the project dimension here; it is moved to the
        // columns, and every selection bean gains project member 1501.
        AnalyseTplTemplateDimDTO project = query.getTemplateDTO().getPageDimList().remove(2);
        project.setLocation(DimLocationEnum.COL);
        query.getTemplateDTO().getColDimList().add(project);
        query.getDimensionInfoBeans().forEach(bean -> bean.addDimensionInfo(406L, 1501L));
        ReportViewCapture report = new ReportViewCapture();
        new MultiDimSearchReportController(report.view(IMultiDimSearchView.class)).loadMultiDimAnalyseReportByParam(query);
        // The result matches the plain load: project appears on the rows and the amount at (2,3)
        // is still 1910.
        assertEquals(1501L, report.cell(2, 1).getValue());
        assertEquals(0, new BigDecimal(1910).compareTo(report.amount(2, 3)));
    }

    @Test
    void exportWritesTheSliceToXlsx() throws Exception {
        String out = run("call", "MultiDimSearchReportController", "export", MULTIDIM);
        Path file = ReportViewCapture.downloaded(out);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
            XSSFSheet sheet = book.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            // Sheet rows sit three below report rows: report (2,3) 1910 is sheet (5,3), and report
            // row 4, member 1509, is sheet row 7, "Unassigned project".
            assertEquals("Forecast item", text.formatCellValue(sheet.getRow(3).getCell(0)));
            assertEquals("Project", text.formatCellValue(sheet.getRow(3).getCell(1)));
            assertEquals("Sales receipts", text.formatCellValue(sheet.getRow(5).getCell(0)));
            assertEquals("Unassigned project", text.formatCellValue(sheet.getRow(7).getCell(1)));
            assertEquals(1910d, sheet.getRow(5).getCell(3).getNumericCellValue());
        }
        // The downloaded file is deleted only once the checks above pass.
        Files.deleteIfExists(file);
        // a selection without a subject has nothing to export
        assertTrue(run("call", "MultiDimSearchReportController", "export",
                variant(MULTIDIM, "{\"dimensionIdList\": [404, 403, 405], \"memberIdList\": [1302, ",
                        "{\"dimensionIdList\": [403, 405], \"memberIdList\": ["))
                .contains("view.showErrMessage([\"当前没有任何内容导出。\"])"));
    }
}
