/*
 * Runs save or enable on cash-flow settings, match rules and subject match rules with only their
 * validators, and checks the warning and error lines in the output. Warnings still let a save go
 * through. Errors are tagged with the object id, so other ids in the same run can be shown to
 * pass. Two tests edit the example data with dataWith to reach an unset ceiling and a rule with no
 * body system.
 */
package kd.tmc.cff.business.validate.basesetting;

import static host.HostRunSupport.dataWith;
import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class BaseSettingValidatorsTest {

    @Test
    void cashFlowSettingWarnsAboutInconsistentLimits() {
        // Setting 631 gives two warnings: a parent org with no ceiling or floor, and an org whose
        // ceiling is below its floor. The southern org gives none.
        String out = run("op", "cff_cashflow_setting", "631", "save", "CashFlowSettingSaveValidator");
        assertTrue(out.contains("warning [631] 上级预测组织“Group headquarters”尚未设置最佳现金持有量上限/下限额度，请确认。"), out);
        assertTrue(out.contains("warning [631] 预测组织“Northern subsidiary”的最佳现金持有量上限额度不可小于下限额度，请检查。"), out);
        assertFalse(out.contains("Southern subsidiary"), out);
        // The warnings do not block the save.
        assertTrue(out.contains("saved 1 object(s)"), out);
        // 9100030 has consistent limits, so it gives no warning.
        out = run("op", "cff_cashflow_setting", "9100030", "save", "CashFlowSettingSaveValidator");
        assertFalse(out.contains("warning"), out);
    }

    @Test
    void cashFlowSettingDoesNotCompareAnUnsetCeiling() throws Exception {
        // A ceiling of 0.0 counts as unset and is not compared with the floor.
        String file = dataWith(d -> ((ObjectNode) d.get("cff_cashflow_setting").get(1).get("treeentry").get(1)).put("capitalceiling", 0.0));
        String out = run("--data", file, "op", "cff_cashflow_setting", "9100030", "save", "CashFlowSettingSaveValidator");
        assertFalse(out.contains("warning"), out);
    }

    @Test
    void onlyOneEnabledFetchRulePerBill() {
        // 9100040 and 533 are enabled together, and only 533 fails, because the enabled rule MR01
        // already covers the same bill.
        String out = run("op", "cff_matchrule", "9100040,533", "enable", "CffMatchRuleEnableValidator");
        assertTrue(out.contains("error [533] 启用失败。系统已存在“可用”状态下的Payment bill资金预测执行的取数规则“MR01”（Payment bills (actual)）。"), out);
        assertFalse(out.contains("error [9100040]"), out);
    }

    @Test
    void practicalFetchRuleNeedsDefaultMembers() {
        // Only 533 lacks default members for its forecast-item dimension.
        String out = run("op", "cff_matchrule", "531,532,533", "save", "CffMatchRuleSaveValidator");
        assertTrue(out.contains("error [533] 请维护维度“Forecast item”的“默认维度成员”信息。"), out);
        assertFalse(out.contains("error [531]") || out.contains("error [532]"), out);
    }

    @Test
    void subjectMatchRuleNeedsUniqueNameAndRows() {
        // 542 gives two errors in one run: a duplicate name and no rule rows.
        String out = run("op", "cff_subjectmatchrule", "542", "save", "SubjectMatchRuleSaveValidator");
        assertTrue(out.contains("error [542] 保存失败。已存在“Receipts by project”的名称，请修改。"), out);
        assertTrue(out.contains("error [542] 请填写“匹配规则”。"), out);
        out = run("op", "cff_subjectmatchrule", "9100050", "save", "SubjectMatchRuleSaveValidator");
        assertTrue(out.contains("saved 1 object(s)"), out);
    }

    @Test
    void subjectMatchRuleWithoutBodySystemSaves() throws Exception {
        // 9100050 with bodysys removed still saves.
        String file = dataWith(d -> ((ObjectNode) d.get("cff_subjectmatchrule").get(2)).remove("bodysys"));
        String out = run("--data", file, "op", "cff_subjectmatchrule", "9100050", "save", "SubjectMatchRuleSaveValidator");
        assertTrue(out.contains("saved 1 object(s)"), out);
    }
}
