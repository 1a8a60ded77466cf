/*
 * Permission and body-system (model) scope look-ups of an application.
 *
 * A user's orgs are the enabled bos_org records for which the platform's permission check
 * (TmcOrgDataHelper.hasPermission) allows the app, entity and permission item; a user allowed all of
 * them has all orgs.
 */
package kd.tmc.cff.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public final class ModelHelper {

    private ModelHelper() {
    }

    /**
     * Ids of the enabled body systems that belong to the application.
     */
    public static List<Long> getAuthModelId(String appId) {
        return QueryServiceHelper.query("cff_bodysysmanage", "id,apptype",
                        new QFilter("enable", "=", "1").toArray()).stream()
                .filter(system -> system.getString("apptype") != null && system.getString("apptype").contains(appId))
                .map(system -> system.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Org ids the current user may use for the entity in the application; all orgs for an
     * unrestricted user.
     */
    public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entityNumber) {
        return getUserPermOrgResult(RequestContext.get().getCurrUserId(), null, appId, entityNumber, null)
                .getHasPermOrgs();
    }

    /**
     * Orgs the user holds the permission item for on the entity in the application.
     */
    public static HasPermOrgResult getUserPermOrgResult(long userId, String orgViewType, String appId,
                                                        String entityNumber, String permItemId) {
        List<Long> enabledOrgIds = QueryServiceHelper.queryPrimaryKeys("bos_org",
                        new QFilter("enable", "=", "1").toArray(), null, -1).stream()
                .map(id -> ((Number) id).longValue())
                .collect(Collectors.toList());
        List<Long> orgIds = enabledOrgIds.stream()
                .filter(orgId -> TmcOrgDataHelper.hasPermission(appId, userId, orgId, entityNumber, permItemId))
                .collect(Collectors.toList());
        boolean allOrgs = orgIds.size() == enabledOrgIds.size();
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgIds;
            }
        };
    }
}
