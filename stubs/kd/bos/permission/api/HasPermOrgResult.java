// Stand-in for the platform interface kd.bos.permission.api.HasPermOrgResult: the orgs a user may access.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
