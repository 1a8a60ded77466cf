/*
 * Checks how a rectangle selected on the cached analysis report becomes dimension member
 * combinations, and which rows count as summary rows. The report is loaded through
 * ReportViewCapture, the cell metadata it stored in the view cache is read back, and each
 * selection is passed to the helper through a SpreadSelector.
 */
package kd.tmc.cff.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.mvc.controller.analysereport.ReportViewCapture;
import kd.tmc.cff.spread.widget.SpreadSelector;

class AnalyseReportModelHelperTest {

    @Test
    void selectionOfTheCachedReportMapsToDimensionCombinations() throws Exception {
        ReportViewCapture report = ReportViewCapture.loadReport("stubs/host/args/report.json");
        // The cache holds the metadata as Base64 text of a Java-serialised object, so it is
        // decoded and deserialised before the helper can use it.
        CacheCellMeta meta = (CacheCellMeta) new ObjectInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(report.cache.get("cache_cell_meta")))).readObject();
        // rows 3-4 = sales/other receipts, cols 1-3 = 2026-12 forecast/practical, 2027-01 forecast
        List<String> combinations = combinations(meta, 3, 4, 1, 3);
        // Two rows times three columns give six lists, row 3 first and then row 4, each across
        // columns 1 to 3; each list starts with the row's subject and is followed by the column's
        // members.
        assertEquals(List.of("[1302, 1112, 1401]", "[1302, 1112, 1402]", "[1302, 1201, 1401]",
                "[1303, 1112, 1401]", "[1303, 1112, 1402]", "[1303, 1201, 1401]"), combinations);
        // the subtotal row carries no subject member
        assertEquals(List.of("[1201, 1401]"), combinations(meta, 11, 11, 3, 3));
        // The predicate is built from all children of the row tree's root; row 11, the subtotal
        // row checked above, is a summary row and row 10 is not.
        IntPredicate summaryRow = AnalyseReportModelHelper.getSummaryRowPredicate(meta.getRowDimTree().getRoot().getAllChildren());
        assertTrue(summaryRow.test(11));
        assertFalse(summaryRow.test(10));
    }

    /**
     * Bounds are inclusive: (3, 4, 1, 3) covers six cells and (11, 11, 3, 3) a single one.
     */
    private static List<String> combinations(CacheCellMeta meta, int startRow, int endRow, int startCol, int endCol) {
        SpreadSelector selector = new SpreadSelector();
        selector.setStartRow(startRow);
        selector.setEndRow(endRow);
        selector.setStartCol(startCol);
        selector.setEndCol(endCol);
        return AnalyseReportModelHelper.getFixReportSelectedDimCombinationData(meta, selector).stream()
                .map(DimensionInfoBean::getMemberIdList).map(String::valueOf).collect(Collectors.toList());
    }
}
