// Stand-in for the platform class kd.tmc.fbp.common.helper.CodeRuleHelper: hands out unique bill numbers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleHelper {

    public static String generateNumber(String entity, DynamicObject obj, String orgId, String defaultNumber) {
        return "NO" + DB.genGlobalLongId();
    }
}
