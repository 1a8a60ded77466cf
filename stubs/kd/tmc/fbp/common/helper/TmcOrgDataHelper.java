// Stand-in for the platform class kd.tmc.fbp.common.helper.TmcOrgDataHelper: a user may use the orgs that
// perm_userorg pairs with the user, or every org when the user has no perm_userorg row.
package kd.tmc.fbp.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static boolean hasPermission(Object appId, long userId, long orgId, String entity, String permItemId) {
        Set<Long> orgIds = QueryServiceHelper.query("perm_userorg", "org", new QFilter("user", "=", userId).toArray())
                .stream().map(row -> row.getLong("org")).collect(Collectors.toSet());
        return orgIds.isEmpty() || orgIds.contains(orgId);
    }
}
