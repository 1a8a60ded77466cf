// Stand-in for the platform class kd.tmc.fbp.common.helper.TmcOrgDataHelper: every user may use every org,
// except the orgs put into DENIED_ORGS.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Set;

public class TmcOrgDataHelper {

    public static final Set<Long> DENIED_ORGS = new HashSet<>();

    public static boolean hasPermission(Object appId, long userId, long orgId, String entity, String permItemId) {
        return !DENIED_ORGS.contains(orgId);
    }
}
