package kd.tmc.cff.business.repository;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StockBalanceByReportQueryTest {

    @Test
    void balancesValidAtThePredictPointAndMatchingTheFundDistributionChart() {
        String out = run("call", "StockBalanceRepository", "loadStockBalanceByParam", "stubs/host/args/stock-balance.json");
        // Predict point 2026-12-31: SB-0001 has ended; SB-0003 (3000) fails the chart's balance >= 5000 series.
        assertTrue(out.contains("id=592"));
        assertFalse(out.contains("id=591"));
        assertFalse(out.contains("id=593"));
    }

    @Test
    void selectedCurrencyLeavesOtherCurrenciesOut() {
        // USD selected: SB-0002 (CNY) is not, and SB-0003 (USD, 3000) fails the chart's series
        assertTrue(run("call", "StockBalanceRepository", "loadStockBalanceByParam",
                "stubs/host/args/stock-balance-usd.json").contains("result: []"));
    }

    @Test
    void orgThatIsNoMemberOfTheSystemGivesNoBalances() {
        assertTrue(run("call", "StockBalanceRepository", "loadStockBalanceByParam",
                "stubs/host/args/stock-balance-noorg.json").contains("result: []"));
    }
}
