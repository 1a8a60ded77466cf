/*
 * Runs release on unreleased scheme 512 through AnalyseSchemeReleaseValidator and
 * AnalyseSchemeReleaseService and checks that the stored releasests flag becomes true.
 */
package kd.tmc.cff.business.validate.analysetpl;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyseSchemeReleaseTest {

    @Test
    void releaseMarksTheSchemeReleased() {
        run("op", "cff_analyse_scheme", "512", "release", "AnalyseSchemeReleaseValidator", "AnalyseSchemeReleaseService");
        assertTrue(stored("cff_analyse_scheme", 512).getBoolean("releasests"));
    }
}
