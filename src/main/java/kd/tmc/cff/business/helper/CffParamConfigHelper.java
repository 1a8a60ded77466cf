/*
 * Reads system parameters from one cached parameter record and turns them into "1" or "0" flags or
 * plain values. A missing record or key always falls back to "0", false or an empty string.
 */
package kd.tmc.cff.business.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CffParamConfigHelper {
    /**
     * 是否启用算法模型的判断
     */
    public static String isEnablePredictModel() {
        // Only a value whose string form is exactly "M" gives "1". A missing key becomes "" and so
        // gives "0".
        return "M".equals(getStringConfigByKey("predictselect")) ? "1" :"0";
    }

    /**
     * 利用LLM进行分析
     */
    public static String isEnableLLMAnalyse() {
        return getBooleanConfigByKey("usellm") ? "1" :"0";
    }

    public static boolean getBooleanConfigByKey(String key) {
        // Boolean.parseBoolean treats anything other than "true", ignoring case, as false.
        return (boolean) Optional.ofNullable(loadConfig(key))
                .map(item -> Boolean.parseBoolean(item.toString()))
                .orElse(false);
    }


    public static String getStringConfigByKey(String key) {
        return Optional.ofNullable(loadConfig(key))
                .map(Object::toString)
                .orElse("");
    }

    public static Object loadConfig(String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cff_predict_systemparam",
                new QFilter[]{new QFilter("id", "=", 2432044170035288064L)});
        // Both an absent record and an absent property return null, which triggers the Optional
        // defaults in the callers.
        if (EmptyUtil.isEmpty(config)) return null;
        if (!config.containsProperty(key)) return null;
        return config.get(key);
    }


}
