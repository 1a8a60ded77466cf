/*
 * Runs the forecast-sync tasks and checks the fetch logs and cff_forecast_detail records they
 * produce. param builds the SyncForecastDataTask argument for model 501 on system 311, with the
 * window 2026-12-01 to 2027-03-31 and the given subject ids, logging into preloaded log 652. The
 * scheduled runs write new logs of type "1". The requested runs are varied by subject list and by
 * dataWith edits to exchange rates, dimension members and model items.
 */
package kd.tmc.cff.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.HostRunSupport;
import kd.bos.dataentity.entity.DynamicObject;

/** SyncForecastDataScheduledTask and SyncForecastDataTask. */
class SyncForecastDataTasksTest {

    private static String param(String subjects) {
        // subjects is spliced in raw, so callers pass a JSON array such as [1302] or [].
        return "syncForecastDataParam={\"beginDate\":\"2026-12-01\",\"endDate\":\"2027-03-31\",\"subjects\":" + subjects
                + ",\"predictionModels\":[501],\"fetchDataLog\":{\"id\":652},\"systemId\":311}";
    }

    @Test
    void scheduledSyncPassesTheModelSubjects() {
        HostRunSupport.run("task", "SyncForecastDataScheduledTask", "days=90");
        // Picks the new type-1 log, skipping the preloaded 652.
        DynamicObject log = HostRunSupport.stored("cff_fetch_log").stream()
                .filter(o -> "1".equals(o.getString("logtype")) && o.getLong("id") != 652).findFirst().get();
        // The log's executedetail is shown as the failure message if the status is not "1".
        assertEquals("1", log.getString("execstatus"), log.getString("executedetail"));
        // A second run names a system that does not exist.
        HostRunSupport.run("task", "SyncForecastDataScheduledTask", "systemName=No such system");
        assertTrue(HostRunSupport.stored("cff_fetch_log").stream().noneMatch(o -> o.get("creator") != null));
    }

    @Test
    void scheduledSyncLogsTheDetailsOfEveryModel() {
        // models 501, 502 and 9500140 save two details each
        HostRunSupport.run("task", "SyncForecastDataScheduledTask", "days=90");
        // This run's log is the one with a creator set.
        DynamicObject log = HostRunSupport.stored("cff_fetch_log").stream().filter(o -> o.get("creator") != null).findFirst().get();
        // Three models with two details each give 3 × 2 = 6 records in the summary.
        assertTrue(log.getString("executedetail").contains("本次执行成功获取【6】条数据"), log.getString("executedetail"));
    }

    @Test
    void requestedSyncOfOneSubjectKeepsTheOtherSubjectsDetails() {
        // Only subject 1302 is requested.
        HostRunSupport.run("task", "SyncForecastDataTask", param("[1302]"));
        // Details 611, 612 and 9300003 survive the sync of one subject.
        assertNotNull(HostRunSupport.stored("cff_forecast_detail", 611));
        assertNotNull(HostRunSupport.stored("cff_forecast_detail", 612));
        assertNotNull(HostRunSupport.stored("cff_forecast_detail", 9300003));
        // Subject 1302 ends with exactly two details after the resync.
        assertEquals(2, HostRunSupport.stored("cff_forecast_detail").stream().filter(o -> o.getLong("subject_id") == 1302).count());
    }

    @Test
    void requestedSyncBuildsDetailsFromForecastBills() {
        HostRunSupport.run("task", "SyncForecastDataTask", param("[1302,1303,1312,1313]"));
        // The detail built from bill 2003 is found through billids_tag on its first entry row.
        DynamicObject usd = HostRunSupport.stored("cff_forecast_detail").stream()
                .filter(o -> "2003".equals(o.getDynamicObjectCollection("entryentity").get(0).getString("billids_tag")))
                .findFirst().get();
        assertEquals(1012L, usd.getLong("currency_id"));
        assertEquals(1003L, usd.getLong("org_id"));
        assertEquals(1302L, usd.getLong("subject_id"));
        assertEquals("2026-12-08", new SimpleDateFormat("yyyy-MM-dd").format(usd.getDate("plandate")));
        // compareTo ignores scale, so 100 and 100.00 both pass.
        assertEquals(0, new BigDecimal("100").compareTo(usd.getBigDecimal("totalforecastamt")));
        // Model 501 ends with five details across the four subjects.
        assertEquals(5, HostRunSupport.stored("cff_forecast_detail").stream().filter(o -> o.getLong("predictionmodel_id") == 501).count());
    }

    @Test
    void requestedSyncDropsABillWithoutExchangeRate() throws Exception {
        // bill 2003 in USD now maps to the CNY member, and no USD to CNY rate exists
        String file = HostRunSupport.dataWith(d -> {
            ((ObjectNode) d.get("cff_dimensionmember").get(1).get("entryentity").get(1)).put("dimmember", 1011);
            // An empty bd_exrate array leaves no rate at all.
            d.putArray("bd_exrate");
        });
        HostRunSupport.run("--data", file, "task", "SyncForecastDataTask", param("[1302,1303,1312,1313]"));
        assertEquals("1", HostRunSupport.stored("cff_fetch_log", 652).getString("execstatus"));
        // The sync still succeeds, but the bill without a rate is dropped, taking model 501 from 5
        // details to 4.
        assertEquals(4, HostRunSupport.stored("cff_forecast_detail").stream().filter(o -> o.getLong("predictionmodel_id") == 501).count());
    }

    @Test
    void requestedSyncWithTwoItemsOnOneSubjectSucceeds() throws Exception {
        // model 501 gets a second item on subject 1302
        String file = HostRunSupport.dataWith(d -> d.get("cff_predictionmodel").forEach(m -> {
            // Copies model 501's second item row under id 5199, giving subject 1302 two items.
            if (m.get("id").asLong() == 501) {
                ((ArrayNode) m.get("items_treeentry")).add(((ObjectNode) m.get("items_treeentry").get(1).deepCopy()).put("id", 5199));
            }
        }));
        HostRunSupport.run("--data", file, "task", "SyncForecastDataTask", param("[1302,1303,1312,1313]"));
        // Status must be "1"; executedetail is printed if it is not.
        assertEquals("1", HostRunSupport.stored("cff_fetch_log", 652).getString("execstatus"),
                HostRunSupport.stored("cff_fetch_log", 652).getString("executedetail"));
    }

    @Test
    void requestedSyncWithoutSubjectsFailsAndKeepsDetails() {
        // An empty subject list makes the run fail, and the reason is written to executedetail.
        HostRunSupport.run("task", "SyncForecastDataTask", param("[]"));
        assertTrue(HostRunSupport.stored("cff_fetch_log", 652).getString("executedetail").contains("无可用状态的预测项目"));
        // Existing detail 611 is kept when the run fails.
        assertNotNull(HostRunSupport.stored("cff_forecast_detail", 611));
    }
}
