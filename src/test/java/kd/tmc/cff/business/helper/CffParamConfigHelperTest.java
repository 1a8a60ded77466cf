/*
 * Runs both parameter flags of CffParamConfigHelper through the host runner and matches the
 * printed result: "1" on the example data, "0" with the alternative data file.
 */
package kd.tmc.cff.business.helper;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CffParamConfigHelperTest {

    @Test
    void flagsAreOnForModelSelectionAndLlm() {
        assertTrue(run("call", "CffParamConfigHelper", "isEnablePredictModel").contains("result: \"1\""));
        assertTrue(run("call", "CffParamConfigHelper", "isEnableLLMAnalyse").contains("result: \"1\""));
    }

    @Test
    void otherSelectionAndMissingLlmKeyGiveOff() {
        // Passed as --data, this file replaces the example data for the run.
        String data = "stubs/host/args/param-off-data.json";
        assertTrue(run("--data", data, "call", "CffParamConfigHelper", "isEnablePredictModel").contains("result: \"0\""));
        assertTrue(run("--data", data, "call", "CffParamConfigHelper", "isEnableLLMAnalyse").contains("result: \"0\""));
    }
}
