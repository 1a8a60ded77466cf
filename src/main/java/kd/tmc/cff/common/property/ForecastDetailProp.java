/*
 * Fields of the forecast detail entity (cff_forecast_detail): header plus entry "entryentity".
 */
package kd.tmc.cff.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.cff.common.enums.DetailDimType;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * The maps are built once in the static block and wrapped unmodifiable, so callers share them but
 * cannot change them.
 */
public final class ForecastDetailProp {

    /** Main dimension number to header field. */
    public static final Map<String, String> HEAD_MAPPING_MAP;

    /** Option dimension number (settlement, company) to entry field. */
    public static final Map<String, String> HEAD_OPTION_MAPPING_MAP;

    /** Option and detail dimension number to entry field. */
    public static final Map<String, String> ENTRY_MAPPING_MAP;

    /** Fields read when forecast details are converted to prediction data. */
    public static final String SELECT_FIELDS;

    static {
        // Insertion order is kept, which fixes the header field order in SELECT_FIELDS: org,
        // currency, subject, plandate.
        Map<String, String> head = new LinkedHashMap<>();
        head.put(DimensionType.ORG.getNumber(), "org");
        head.put(DimensionType.CURRENCY.getNumber(), "currency");
        head.put(DimensionType.SUBJECTS.getNumber(), "subject");
        head.put(DimensionType.PERIOD.getNumber(), "plandate");
        HEAD_MAPPING_MAP = Collections.unmodifiableMap(head);

        Map<String, String> option = new LinkedHashMap<>();
        option.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settlement");
        option.put(DimensionType.COMPANY.getNumber(), "company");
        HEAD_OPTION_MAPPING_MAP = Collections.unmodifiableMap(option);

        // The entry map starts as a copy of the option map, so settlement and company appear in
        // both; the five detail dimensions then map to fields named after their own numbers.
        Map<String, String> entry = new LinkedHashMap<>(option);
        Stream.of(DetailDimType.CONNTERPARTY_TYPE, DetailDimType.COUNTERPARTY_NAME, DetailDimType.BANK_CATE,
                DetailDimType.BANK_ACCOUNT, DetailDimType.BUSINESS_PARTNER)
                .forEach(type -> entry.put(type.getNumber(), type.getNumber()));
        ENTRY_MAPPING_MAP = Collections.unmodifiableMap(entry);

        // Header fields are joined unprefixed and every entry field gets the "entryentity."
        // prefix, so the result begins
        // "id,bodysys,predictionmodel,sourcebill,subject.flow,org,currency,subject,plandate,entryentity.settlement,entryentity.company,..."
        // and ends with the custom1 to custom3, amount, modified and billids_tag entry fields.
        SELECT_FIELDS = String.join(",", "id,bodysys,predictionmodel,sourcebill,subject.flow",
                String.join(",", HEAD_MAPPING_MAP.values()),
                Stream.concat(ENTRY_MAPPING_MAP.values().stream(), Stream.of("custom1", "custom2", "custom3",
                        "planreferenceamt", "forecastamt", "modified", "billids_tag"))
                        .map(f -> "entryentity." + f).collect(Collectors.joining(",")));
    }

    private ForecastDetailProp() {
    }
}
