/*
 * Checks that doCalculateSubjectUpdateByGPTSessionResult sets STOCK_IN_OUT as input type only on
 * items whose subject has a GPT result, and that getLastLevelStockInOutSubjectIds lists the
 * last-level subjects of a model.
 */
package kd.tmc.cff.business.helper;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PredictionRecordGptAdjustTest {

    /**
     * Matches the start of an item as printed: id, subject id and input type, in that field order,
     * so the check depends on how items are serialised.
     */
    private static final String ITEM = "{\"id\":%d,\"subjectId\":%d,\"predictionInputType\":\"%s\"";

    @Test
    void leafFormulaItemsWithGptResultSwitchToStockInOut() {
        String out = run("call", "PredictionRecordHelper", "doCalculateSubjectUpdateByGPTSessionResult", "stubs/host/args/gpt-adjust.json");
        assertTrue(out.contains(String.format(ITEM, 9400043, 1302, "STOCK_IN_OUT")));
        // 1303 has no GPT result, 1312 only a non-GPT one.
        assertTrue(out.contains(String.format(ITEM, 9400044, 1303, "FORMULA_TERM")));
        assertTrue(out.contains(String.format(ITEM, 9400046, 1312, "FORMULA_TERM")));
        String leaves = run("call", "PredictionRecordHelper", "getLastLevelStockInOutSubjectIds", "stubs/host/args/gpt-model.json");
        // The pattern accepts a list of exactly four entries, each one of 1302, 1303, 1312 or
        // 1313, in any order.
        assertTrue(leaves.matches("(?s).*result: \\[(13(02|03|12|13),?){4}\\].*"));
    }

    @Test
    void noGptResultsLeaveTheModelUnchanged() {
        String out = run("call", "PredictionRecordHelper", "doCalculateSubjectUpdateByGPTSessionResult", "stubs/host/args/gpt-adjust-empty.json");
        // Without GPT results the item on subject 1302 keeps FORMULA_TERM.
        assertTrue(out.contains(String.format(ITEM, 9400043, 1302, "FORMULA_TERM")));
    }
}
