/*
 * Checks AnalyseSchemeController in two ways. It loads a scheme's template through the host runner
 * and checks the printed JSON, or the failure for an unreleased scheme. It also builds a preview
 * by calling the controller directly against a ReportViewCapture proxy and inspects the Book
 * pushed via updateReport. A preview without dimensions is checked again through the runner's
 * printed view calls.
 */
package kd.tmc.cff.business.mvc.controller.analysetpl;

import static host.HostRunSupport.load;
import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.mvc.controller.analysereport.ReportViewCapture;
import kd.tmc.cff.business.mvc.view.analysetpl.IAnalyseSchemePreViewView;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;

class AnalyseSchemeControllerTest {

    @Test
    void releasedTemplateOfTheScheme() throws Exception {
        String out = run("call", "AnalyseSchemeController", "loadAnalyseTemplateByParam", "stubs/host/args/scheme-template.json");
        // The runner prints the return value after "result: " as JSON, so the check pins both the
        // system id and the scheme number at the start of the object.
        assertTrue(out.contains("result: {\"systemId\":311,\"number\":\"AS01\""));
        assertTrue(out.contains("\"releaseStatus\":true"));
        // A failing call surfaces from run as IllegalStateException, and the controller's own
        // message sits on its cause rather than on the exception itself.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> run("call", "AnalyseSchemeController",
                "loadAnalyseTemplateByParam", "stubs/host/args/scheme-template-unreleased.json"));
        assertEquals("当前所选择的分析方案未发布，请重新选择。", e.getCause().getMessage());
    }

    @Test
    void previewShowsTheLastSixPeriodsWithoutData() throws Exception {
        // The controller runs in this JVM rather than through run, so the example data is loaded
        // first.
        load();
        ReportViewCapture preview = new ReportViewCapture();
        new AnalyseSchemeController(preview.view(IAnalyseSchemePreViewView.class))
                .perViewReport(ReportViewCapture.arg("stubs/host/args/preview.json", AnalyseTplTemplateDTO.class));
        List<Cell> cells = ((Book) preview.pushed.get("updateReport")).getSheet().getCellList();
        // Row and column end indexes of the sheet, which fix the layout size of the preview
        // independent of any data.
        assertEquals(12, ((Book) preview.pushed.get("updateReport")).getSheet().getRowEndInx());
        assertEquals(13, ((Book) preview.pushed.get("updateReport")).getSheet().getColEndInx());
        // Period headers are the column-dimension cells on row 0 that span two columns, and the
        // preview shows six of them.
        List<Cell> periods = cells.stream().filter(c -> c.getCellDimType() == CellDimTypeEnum.COLDIMS && c.getRow() == 0 && c.getColSpan() == 2)
                .collect(Collectors.toList());
        assertEquals(6, periods.size());
        List<Cell> data = cells.stream().filter(c -> c.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());
        // Six two-column periods give 12 data columns, so 120 data cells means ten rows of 12.
        assertEquals(10 * 12, data.size());
        // A preview carries layout only, so every data cell value stays null.
        assertTrue(data.stream().allMatch(c -> c.getValue() == null));
        // A scheme without dimensions does not throw here: the error reaches the user as a printed
        // showErrMessage call on the view.
        assertTrue(run("call", "AnalyseSchemeController", "perViewReport", "stubs/host/args/preview-nodims.json")
                .contains("view.showErrMessage([\"预览“Broken preview”失败。缺少维度。\"])"));
    }
}
