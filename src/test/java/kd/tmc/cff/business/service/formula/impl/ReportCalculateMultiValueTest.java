/*
 * Runs calculateForMultiValue on an args file through the host runner. The printed map is keyed by
 * dimension bean, and each value maps a currency to an amount. The test checks summary and
 * opening-balance results per period, and that an empty data map prints null.
 */
package kd.tmc.cff.business.service.formula.impl;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportCalculateMultiValueTest {

    @Test
    void summaryFormulaAndOpeningBalanceAreComputedPerValueAndPeriod() {
        String out = run("call", "ReportCalculateService", "calculateForMultiValue", "stubs/host/args/multivalue.json");
        // Inflow = its children, net = inflow - outflow, closing = opening + net, next opening = closing.
        assertTrue(out.contains("\"DimensionInfoBean{404=1301, 403=1201}\":{\"USD\":15,\"CNY\":150}"));
        assertTrue(out.contains("\"DimensionInfoBean{404=1331, 403=1201}\":{\"USD\":10,\"CNY\":100}"));
        assertTrue(out.contains("\"DimensionInfoBean{404=1341, 403=1201}\":{\"USD\":10,\"CNY\":1100}"));
        // Opening 1321 in period 1202 equals closing 1341 in period 1201 (USD 10, CNY 1100), which
        // is the carry-over.
        assertTrue(out.contains("\"DimensionInfoBean{404=1321, 403=1202}\":{\"USD\":10,\"CNY\":1100}"));
        // Closing in 1202 is opening plus net: USD 31 = 10 + 21 and CNY 1310 = 1100 + 210.
        assertTrue(out.contains("\"DimensionInfoBean{404=1341, 403=1202}\":{\"USD\":31,\"CNY\":1310}"));
    }

    @Test
    void emptyDataMapGivesNull() {
        assertTrue(run("call", "ReportCalculateService", "calculateForMultiValue", "stubs/host/args/multivalue-empty.json")
                .contains("result: null"));
    }
}
