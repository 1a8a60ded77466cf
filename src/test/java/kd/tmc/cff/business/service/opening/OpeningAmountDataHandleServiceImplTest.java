/*
 * Exercises opening-amount generation by OpeningAmountGenerateDataService, run either on body
 * system 311 or on all cff_openingamount records. Each created record is compared as a one-line,
 * space-joined summary. Stored record 571 belongs to the example data, so records made by a run
 * are found by filtering it out. Helpers rewrite the example JSON with dataWith before a run. One
 * scopes the first model to a single org member and applies a further change, and another lists
 * rule and org of each new record. The tests cover a fresh generate, an update of the matching
 * stored record, and rule and model org scopes that do not overlap or only partly overlap.
 */
package kd.tmc.cff.business.service.opening;

import static host.HostRunSupport.dataWith;
import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;

class OpeningAmountDataHandleServiceImplTest {

    // rule, org, currency member, currency, subject, custom1, balance date, end date, amount, model, source bills
    private static String describe(DynamicObject a) {
        // Dates are printed day-only so the balance and end dates compare as plain strings. The
        // amount has trailing zeros stripped, so 20000.00 becomes 2E+4 and toPlainString prints it
        // as 20000.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Expects at least one predictionmodel row and reads only row 0. Source bill numbers are
        // joined by commas in entry order.
        return String.join(" ", String.valueOf(a.getDynamicObject("openingconfig").getPkValue()),
                String.valueOf(a.getDynamicObject("predictionorg").getPkValue()),
                String.valueOf(a.getDynamicObject("currencymem").getPkValue()),
                String.valueOf(a.getDynamicObject("currency").getPkValue()),
                String.valueOf(a.getDynamicObject("predictionsubject").getPkValue()),
                String.valueOf(a.getDynamicObject("predictioncustom1").getPkValue()),
                day.format(a.getDate("balancedate")), day.format(a.getDate("enddate")),
                a.getBigDecimal("amountfield").stripTrailingZeros().toPlainString(),
                String.valueOf(a.getDynamicObjectCollection("predictionmodel").get(0).getDynamicObject("fbasedataid").getPkValue()),
                a.getDynamicObjectCollection("sourcebillentry").stream().map(e -> e.getString("sourcebillno"))
                        .collect(Collectors.joining(",")));
    }

    @Test
    void generateMapsTheBalanceBeforeDecemberOntoAnOpeningAmount() {
        // Generates from body system 311 rather than from the opening-amount list.
        run("op", "cff_bodysysmanage", "311", "generatedata", "OpeningAmountGenerateDataService");
        // Every record except the preloaded 571 counts as created by this run.
        List<DynamicObject> created = stored("cff_openingamount").stream()
                .filter(a -> !Long.valueOf(571L).equals(a.getPkValue())).collect(Collectors.toList());
        assertEquals(1, created.size());
        // Expected summary, in the field order of the comment above describe: rule 561, org 1002,
        // currency member 1011, currency 201, subject 1321, custom1 1509, balance date 2026-11-30,
        // open end date 9999-12-31, amount 20000, model 501, source bill SB-0001.
        assertEquals("561 1002 1011 201 1321 1509 2026-11-30 9999-12-31 20000 501 SB-0001", describe(created.get(0)));
    }

    @Test
    void generateUpdatesTheStoredAmountWithTheSameKey() throws Exception {
        // Record 571 gets the generated key's custom1 but a wrong amount of 1.0 and end date
        // 2026-12-31. Only an update of that record can bring back the expected values.
        String file = dataWith(data -> ((ObjectNode) data.get("cff_openingamount").get(0))
                .put("predictioncustom1", 1509).put("amountfield", 1.0).put("enddate", "2026-12-31"));

        run("--data", file, "op", "cff_openingamount", "all", "generatedata", "OpeningAmountGenerateDataService");
        // The count stays at one, so the matching record 571 was overwritten in place rather than
        // a second record being added.
        assertEquals(1, stored("cff_openingamount").size());
        assertEquals("561 1002 1011 201 1321 1509 2026-11-30 9999-12-31 20000 501 SB-0001",
                describe(stored("cff_openingamount", 571L)));
    }

    // The opening-amount generation on the example data with model 501 scoped to the one org member modelOrg and one more change
    private static void generateWith(long modelOrg, Consumer<ObjectNode> change) throws Exception {
        // Puts modelOrg as the single relateddim_member_real entry of the first related dimension
        // of the first model in the data. The tests treat that as model 501's org scope.
        String file = dataWith(data -> {
            ((ObjectNode) data.get("cff_predictionmodel").get(0).get("relateddim_entry").get(0))
                    .putArray("relateddim_member_real").addObject().put("fbasedataid", modelOrg);
            // The extra change runs on the same data tree after the scope edit, so it can also
            // alter rules or model items before the file is written.
            change.accept(data);
        });
        run("--data", file, "op", "cff_openingamount", "all", "generatedata", "OpeningAmountGenerateDataService");
    }

    // "rule org" of every opening amount the run created
    private static List<String> created() {
        // Each entry reads "rule org", for example "561 1002". Record 571 is excluded, as in the
        // generate tests.
        return stored("cff_openingamount").stream().filter(a -> !Long.valueOf(571L).equals(a.getPkValue()))
                .map(a -> a.getDynamicObject("openingconfig").getPkValue() + " " + a.getDynamicObject("predictionorg").getPkValue())
                .collect(Collectors.toList());
    }

    @Test
    void ruleAndModelWithNoOrgInCommonGenerateNothing() throws Exception {
        // rule 561 covers org 1002, model 501 only org 1003: the run is skipped (its log goes to stderr)
        PrintStream err = System.err;
        // Stderr is captured because the skip shows only in the log and not in stored data.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // The model scope is org 1003, while rule 561's orgentry is replaced by org 1002
            // alone, so the two share no org.
            generateWith(1003, d -> ((ObjectNode) d.get("cff_openingvaluerule").get(0))
                    .putArray("orgentry").addObject().put("id", 9300701).put("org", 1002));
        } finally {
            // Restored in finally so a failing run does not leave stderr redirected for later
            // tests.
            System.setErr(err);
        }
        // The log must contain the skip message, and no opening amount may be created.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("期初取值规则+预测模型适用组织范围交集为空"));
        assertEquals(List.of(), created());
    }

    @Test
    void ruleWithNoOrgInTheModelScopeTakesNoBalances() throws Exception {
        // model 501 (org 1002) also links rule 9300702, a copy of 561 for org 1003 only
        generateWith(1002, d -> {
            // The deep copy keeps the rule's expression rows and settings. Only the ids and number
            // change, so the copy does not collide with 561.
            ObjectNode rule = ((ObjectNode) d.get("cff_openingvaluerule").get(0)).deepCopy().put("id", 9300702).put("number", "OR93");
            ((ObjectNode) rule.get("expressentry").get(0)).put("id", 9300703);
            // The copy applies to org 1003 only, which is outside the model's 1002 scope.
            rule.putArray("orgentry").addObject().put("id", 9300704).put("org", 1003);
            ((ArrayNode) d.get("cff_openingvaluerule")).add(rule);
            ((ObjectNode) d.get("cff_predictionmodel").get(0).get("items_treeentry").get(6)).put("items_inputmodel_real_tag", "561,9300702");
        });
        // Both rules are linked through items_inputmodel_real_tag, yet only 561 creates a record,
        // because 9300702 shares no org with the model.
        assertEquals(List.of("561 1002"), created());
    }
}
