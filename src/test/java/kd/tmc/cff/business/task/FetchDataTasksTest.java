/*
 * Runs the fetch-data tasks and checks the cff_fetch_log records they write and the stock balances
 * they leave. The scheduled task writes a new log of type "2", told apart from the preloaded log
 * 651. The requested task fills log 651, named in its stockBalanceDataParam JSON. The increment
 * case reuses StockBalancePluginsTest.fetch. The failure case edits model 501 with dataWith so
 * that opening-amount generation throws.
 */
package kd.tmc.cff.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import host.HostRunSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.service.balance.plugin.StockBalancePluginsTest;

/** FetchDataScheduledTask and FetchDataTask. */
class FetchDataTasksTest {

    @Test
    void scheduledFetchLogsEveryEnabledConfig() {
        HostRunSupport.run("task", "FetchDataScheduledTask", "days=30");
        DynamicObject log = HostRunSupport.stored("cff_fetch_log").stream()
                .filter(o -> "2".equals(o.getString("logtype")) && o.getLong("id") != 651).findFirst().get();
        assertEquals("1", log.getString("execstatus"));
        // Four entry rows, all with status "1", give one successful row per enabled config.
        assertEquals(4, log.getDynamicObjectCollection("entryentity").size());
        assertTrue(log.getDynamicObjectCollection("entryentity").stream().allMatch(e -> "1".equals(e.getString("status"))));
    }

    @Test
    void requestedFetchSeedsIncrementsWithBalanceEndingAtBeginDate() {
        // SB-0001 (20000) ends on the begin date 12-01: it seeds the movements +5000 and -2000
        assertEquals(List.of("102 201 12-01 12-10 25000", "102 201 12-10 12-31 23000", "103 202 12-03 12-31 3000"),
                StockBalancePluginsTest.fetch(581, "2026-12-01").subList(1, 4));
    }

    @Test
    void requestedFetchReportsAFailedOpeningGeneration() throws Exception {
        // model 501 names the opening rule "x", so generating system 311's opening amounts fails
        String file = HostRunSupport.dataWith(d -> ((ObjectNode) d.get("cff_predictionmodel").get(0).get("items_treeentry").get(6))
                .put("items_inputmodel_real_tag", "561,x"));
        // The generation failure propagates out of the task run as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> HostRunSupport.run("--data", file, "task", "FetchDataTask",
                "stockBalanceDataParam={\"beginDate\":\"2026-11-16\",\"endDate\":\"2026-12-16\",\"orgIds\":[102],\"configIds\":[],"
                        + "\"fetchDataLog\":{\"id\":651}}"));
        // Log 651 still holds four entry rows even though the run threw.
        assertEquals(4, HostRunSupport.stored("cff_fetch_log", 651).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void requestedFetchForOrgWithoutDataKeepsStoredBalances() {
        // Org 101 has no source data in the window, so the fetch finds nothing.
        HostRunSupport.run("task", "FetchDataTask", "stockBalanceDataParam={\"beginDate\":\"2026-11-16\",\"endDate\":"
                + "\"2026-12-16\",\"orgIds\":[101],\"configIds\":[],\"fetchDataLog\":{\"id\":651}}");
        DynamicObject log = HostRunSupport.stored("cff_fetch_log", 651);
        assertEquals(4, log.getDynamicObjectCollection("entryentity").size());
        // Every entry records zero successes.
        assertTrue(log.getDynamicObjectCollection("entryentity").stream().allMatch(e -> e.getInt("successnum") == 0));
        // Stored balance 592 keeps 25000, so an empty fetch neither clears nor overwrites existing
        // balances.
        assertEquals(0, new BigDecimal("25000").compareTo(HostRunSupport.stored("cff_stockbalance", 592).getBigDecimal("balance")));
    }
}
