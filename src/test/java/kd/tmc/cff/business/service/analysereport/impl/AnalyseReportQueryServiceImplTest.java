/*
 * Calls loadAnalyseReportEmptyDataModelByParam in this JVM after load() and checks the layout
 * model it returns: the row dimension values, the first column level of the column tree, and data
 * values that are all null. Two tests first edit the stored scheme or pick another args file to
 * get a different layout. variant yields an args file with one piece of text swapped, which lets
 * the runner path check the null result for an unknown prediction model.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import static host.HostRunSupport.load;
import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static host.HostRunSupport.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.mvc.controller.analysereport.ReportViewCapture;

class AnalyseReportQueryServiceImplTest {

    private static final String REPORT = "stubs/host/args/report.json";

    @Test
    void emptyDataModelHasTheLayoutOnly() throws Exception {
        load();
        AnalyseTplReportCalcModelDTO model = new AnalyseReportQueryServiceImpl()
                .loadAnalyseReportEmptyDataModelByParam(ReportViewCapture.arg(REPORT, AnalyseReportQueryDTO.class)).getCalcModelDTO();
        // Row entries without a value are filtered out, so the list holds only the member ids, in
        // layout order.
        assertEquals(List.of(1301L, 1302L, 1303L, 1311L, 1312L, 1313L, 1321L, 1331L, 1341L),
                model.getRowDimValList().stream().map(AnalyseTplReportCalcValDTO::getValue).filter(v -> v != null).collect(Collectors.toList()));
        // The top column level holds the three members 1112, 1201 and 1202, in that order.
        assertEquals(List.of(1112L, 1201L, 1202L), model.getColTree().getRoot().getChildren().stream()
                .map(n -> n.getCalcVal().getValue()).collect(Collectors.toList()));
        // An empty data model has layout only, so every data value is null.
        assertTrue(model.getDataValList().stream().allMatch(v -> v.getValue() == null));

        // Replacing the model id 501 with one that does not exist makes the service return null.
        String noModel = variant(REPORT, "\"predictModelId\":501", "\"predictModelId\":9399999");
        assertTrue(run("call", "AnalyseReportQueryServiceImpl", "loadAnalyseReportEmptyDataModelByParam", noModel)
                .contains("result: null"));
    }

    // Scheme 9500110 turned round: Currency at column level 1, Period at level 2 with a subtotal. Each
    // currency holds the three periods and then one subtotal.
    @Test
    void periodSubtotalUnderACurrencyComesOnce() throws Exception {
        load();
        // The levels are swapped on the stored scheme before the service reads it.
        DynamicObjectCollection cols = stored("cff_analyse_scheme", 9500110L).getDynamicObjectCollection("coldimlyt_entry");
        cols.get(0).set("coldimlyt_level", 2);
        cols.get(0).set("coldimlyt_subtotal", true);
        cols.get(1).set("coldimlyt_level", 1);
        cols.get(1).set("coldimlyt_subtotal", false);
        AnalyseTplReportCalcModelDTO model = new AnalyseReportQueryServiceImpl().loadAnalyseReportEmptyDataModelByParam(
                ReportViewCapture.arg("stubs/host/args/report-currency-col.json", AnalyseReportQueryDTO.class)).getCalcModelDTO();
        // The first currency node has four children: the three periods, then one subtotal.
        assertEquals(4, model.getColTree().getRoot().getChildren().get(0).getChildren().size());
        // The subtotal is the last child, index 3, and is flagged as a summary node.
        assertTrue(model.getColTree().getRoot().getChildren().get(0).getChildren().get(3).isSummary());
    }

    // Scheme 9500120 is a detail template (type "2"): column headers, no row headers.
    @Test
    void detailTemplateGetsColumnHeaders() throws Exception {
        load();
        AnalyseTplReportCalcModelDTO model = new AnalyseReportQueryServiceImpl().loadAnalyseReportEmptyDataModelByParam(
                ReportViewCapture.arg("stubs/host/args/report-detail.json", AnalyseReportQueryDTO.class)).getCalcModelDTO();
        // The detail template gets the same column headers as the ordinary report.
        assertEquals(List.of(1112L, 1201L, 1202L), model.getColTree().getRoot().getChildren().stream()
                .map(n -> n.getCalcVal().getValue()).collect(Collectors.toList()));
        // A detail template has no row dimension values at all.
        assertTrue(model.getRowDimValList().isEmpty());
    }
}
