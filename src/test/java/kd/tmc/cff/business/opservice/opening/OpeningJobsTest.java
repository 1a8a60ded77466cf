/*
 * Runs the opening-amount jobs through the host runner. The first test uses dataWith to write an
 * edited copy of the example data, whose file path is passed with --data. That test checks that
 * generation skips a disabled system. The second test checks that the delete validator refuses a
 * rule still referenced by opening records and lets an unreferenced rule go.
 */
package kd.tmc.cff.business.opservice.opening;

import static host.HostRunSupport.dataWith;
import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class OpeningJobsTest {

    @Test
    void generateSkipsDisabledSystems() throws Exception {
        // the example data with cff_openingamount emptied and system 311 disabled
        String file = dataWith(d -> {
            // The existing rows are emptied, so any row counted after generate would come from
            // this run.
            d.putArray("cff_openingamount");
            ((ObjectNode) d.get("cff_bodysysmanage").get(0)).put("enable", "0");
        });
        run("--data", file, "op", "cff_openingamount", "all", "generate", "OpeningAmountGenerateDataService");
        // With the only system disabled, generate stores no opening amount at all.
        assertEquals(0, stored("cff_openingamount").size());
    }

    @Test
    void deletingARuleUsedByOpeningAmountsIsRefused() {
        // Both rules are submitted in one delete, and 561 fails because opening records still
        // reference it.
        String out = run("op", "cff_openingvaluerule", "561,562", "delete", "OpeningValueRuleDeleteValidator");
        assertTrue(out.contains("error [561] 删除失败，规则“Opening balance from stock balances”已被“期初分析中间表”记录引用"), out);
        // Rule 562 raises no error of its own, yet the operation as a whole reports validation
        // failed.
        assertTrue(!out.contains("error [562]") && out.contains("validation failed"), out);
        // Submitted alone, 562 passes validation and is removed.
        run("op", "cff_openingvaluerule", "562", "delete", "OpeningValueRuleDeleteValidator");
        assertNull(stored("cff_openingvaluerule", 562));
    }
}
