package kd.tmc.cff.business.service.balance.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.HostRunSupport;

/** Each balance plug-in reached through its cff_stockbal_config by FetchDataTask. */
public class StockBalancePluginsTest {

    /** Runs FetchDataTask for one config and returns its stored balances as "org cur bizdate enddate balance". */
    public static List<String> fetch(long configId, String begin, String... data) {
        HostRunSupport.run(Stream.concat(Stream.of(data), Stream.of("task", "FetchDataTask", "stockBalanceDataParam={\"beginDate\":\"" + begin
                + "\",\"endDate\":\"2026-12-16\",\"orgIds\":[102,103],\"configIds\":[" + configId + "],\"fetchDataLog\":{\"id\":651}}")).toArray(String[]::new));
        SimpleDateFormat f = new SimpleDateFormat("MM-dd");
        return HostRunSupport.stored("cff_stockbalance").stream()
                .filter(o -> o.getLong("stockbalconfig_id") == configId)
                .map(o -> o.getLong("org_id") + " " + o.getLong("currency_id") + " " + f.format(o.getDate("bizdate"))
                        + " " + f.format(o.getDate("enddate")) + " " + o.getBigDecimal("balance").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void billBalanceAccumulatesMovementsAndChainsEndDates() {
        assertEquals(List.of("102 201 11-20 12-01 20000", "102 201 12-01 12-10 25000", "102 201 12-10 12-31 23000",
                "103 202 12-03 12-31 3000"), fetch(581, "2026-11-16"));
    }

    @Test
    void bankSnapshotsBecomeDailyBalances() {
        assertEquals(List.of("102 201 11-25 12-05 25000", "102 201 12-05 12-31 26500", "103 202 12-01 12-31 3000"),
                fetch(582, "2026-11-16"));
    }

    @Test
    void bankSnapshotsAreDiffedPerCurrencyAndDownToZero() throws Exception {
        // account 2201 drops to 0 on 12-12 and also holds 1000 in currency 202 from 12-08
        String file = HostRunSupport.dataWith(d -> {
            ArrayNode rows = (ArrayNode) d.get("bei_bankbalance");
            ((ObjectNode) rows.get(1)).put("enddate", "2026-12-12");
            rows.addObject().put("id", 2304).put("org", 102).put("currency", 201).put("accountbank", 2201)
                    .put("bizdate", "2026-12-12").put("enddate", "9999-12-31").put("amount", 0.0);
            rows.addObject().put("id", 2305).put("org", 102).put("currency", 202).put("accountbank", 2201)
                    .put("bizdate", "2026-12-08").put("enddate", "9999-12-31").put("amount", 1000.0);
        });
        assertEquals(List.of("102 201 11-25 12-05 25000", "102 201 12-05 12-12 26500", "102 202 12-08 12-31 1000",
                "103 202 12-01 12-31 3000"), fetch(582, "2026-11-16", "--data", file));
    }

    @Test
    void journalBalanceIsMonthStartPlusDebitsMinusCredits() {
        // the type "1" journal balance (99999) and the November journal row are not counted; a line
        // booked on the period's first day is: 102/202 is month start 29300 plus 400 booked 12-01
        assertEquals(List.of("102 201 12-01 12-03 25000", "102 201 12-03 12-10 26500", "102 201 12-10 12-31 24800",
                "102 202 12-01 12-31 29700", "103 202 12-01 12-08 3000", "103 202 12-08 12-31 2500"), fetch(9200101, "2026-11-16"));
        // a window starting after the month start still carries the month-start balance
        assertEquals(List.of("102 201 12-10 12-31 24800", "103 202 12-08 12-31 2500"), fetch(9200101, "2026-12-05"));
    }

    @Test
    void journalOfOrgWithoutMonthStartRunsFromItsEarlierRows() throws Exception {
        // org 103 has no month-start row; its 11-20 line precedes org 102's period start 12-01
        String file = HostRunSupport.dataWith(d -> {
            ((ArrayNode) d.get("cas_journalbalance")).remove(2);
            ((ArrayNode) d.get("cas_bankjournal")).addObject().put("id", 9200046).put("org", 103).put("currency", 202)
                    .put("accountbank", 2202).put("bookdate", "2026-11-20").put("debitamount", 3000.0).put("creditamount", 0.0);
        });
        assertEquals(List.of("102 201 12-01 12-03 25000", "102 201 12-03 12-10 26500", "102 201 12-10 12-31 24800",
                "102 202 12-01 12-31 29700", "103 202 11-20 12-08 3000", "103 202 12-08 12-31 2500"),
                fetch(9200101, "2026-11-16", "--data", file));
    }

    @Test
    void journalBillFilterMatchingNoAccountGivesNoBalances() throws Exception {
        String file = HostRunSupport.dataWith(d -> ((ObjectNode) d.get("cff_stockbal_config").get(2))
                .put("billfilter_tag", "{\"filterRow\": [{\"fieldName\": \"enable\", \"compareType\": \"=\", \"value\": \"0\"}]}"));
        assertEquals(List.of(), fetch(9200101, "2026-11-16", "--data", file));
    }

    @Test
    void restrictedFundsRunFromEarlierRecordsAndFullRestrictionTakesBankBalance() {
        // RF-01 (5000, before the window) less RF-02 (2000); RF-03 fully restricted = bank balance 3000; RF-04 unaudited
        assertEquals(List.of("102 201 12-04 12-31 3000", "103 202 12-02 12-31 3000"), fetch(9200102, "2026-11-16"));
    }
}
