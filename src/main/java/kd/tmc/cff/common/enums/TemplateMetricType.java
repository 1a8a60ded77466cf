/*
 * Metric types: the presets created for every system, and user-defined (CUSTOM). The code is the
 * stored number and may appear in metric formulas, so it is an identifier.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TemplateMetricType implements ITypeEnum {
    FORECAST_AMT("FORECAST_AMT", "预测金额", "资金预测的计划金额", 1),
    PRACTICAL_AMT("PRACTICAL_AMT", "实际金额", "实际发生的收支金额", 2),
    EXPECTED_DEVIATIONPERCENT("EXPECTED_DEVIATIONPERCENT", "预计偏差率", "(实际金额-预测金额)/预测金额", 3),
    SMART_PRACTICAL_AMT("SMART_PRACTICAL_AMT", "智能预测额度", "智能预测得出的金额", 4),
    STOCK_FORECAST_AMT("STOCK_FORECAST_AMT", "存量预测金额", "智能预测时已有的预测金额", 5),
    CUSTOM("CUSTOM", "自定义", "用户自定义度量", 0);

    private final String code;
    private final String name;
    private final String desc;
    private final int seq;

    TemplateMetricType(String code, String name, String desc, int seq) {
        this.code = code;
        this.name = name;
        this.desc = desc;
        this.seq = seq;
    }

    @Override
    public String getNumber() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getSeq() {
        return seq;
    }

    public static List<TemplateMetricType> listCffPresetType() {
        return Arrays.stream(values()).filter(e -> e != CUSTOM).collect(Collectors.toList());
    }
}
