package kd.tmc.cff.business.service.historyinout.impl;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HistoryInOutDetailQueryServiceImplTest {

    @Test
    void historyRowsAreMappedToPeriodsMergedAndConvertedToTheReportCurrency() {
        String out = run("call", "HistoryInOutDetailQueryService", "loadDetailDataByPredictSetting",
                "stubs/host/args/history-predict.json");
        assertTrue(out.contains("\"success\":true"));
        // HD-0001 (950) and HD-9400003 (50) fall in 2026-10 with the same subject, currency and project.
        assertTrue(out.contains("\"memberIdList\":[1302,1110,1011,1501]},\"value\":1000.0"));
        // HD-9400001 is 100 USD: it is converted into the report currency, no USD row is left.
        assertTrue(out.contains("\"memberIdList\":[1302,1112,1011,1501]}"));
        assertFalse(out.contains(",1012,"));
    }

    @Test
    void settingWithoutSubjectsOfItsCashFlowAttributeGivesWarning() {
        String out = run("call", "HistoryInOutDetailQueryService", "loadDetailDataByPredictSetting",
                "stubs/host/args/history-predict-noitems.json");
        assertTrue(out.contains("\"warning\":true"));
        assertTrue(out.contains("按预测方案“Operating cash smart prediction”无法获取到应进行智能预测的流入/流出预测项目"));
    }
}
