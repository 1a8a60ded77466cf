/*
 * Loads the sequence number of each custom dimension for a system from the dim sequence table. It
 * builds an IN-list query by formatting comma-joined ids into SQL templates and collects the rows
 * into an id-to-sequence map. It also holds a fixed mapping from sequence 1..3 to the
 * custom1..custom3 field names.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class CustomDimSeqHelper {

    private final static String ID = "fid";

    private final static String SEQ = "fseq";

    private final static String BODY_SYSTEM = "fbodysystem";

    private static final String QUERY_SQL_BY_SYSTEM =
            "select fid, fseq from t_fpm_dim_seq where fbodysystem in (%s);";

    private static final String QUERY_ALL_SQL_BY_SYSTEM =
            "select fid, fbodysystem, fseq from t_fpm_dim_seq where fbodysystem in (%s);";

    private static final String QUERY_SQL_BY_ID =
            "select fid, fseq from t_fpm_dim_seq where fid in (%s);";

    /**
     * Capacity 4 with load factor 1 holds the three entries without resizing.
     */
    public static final Map<Integer, String> SEQ_FORECAST_DETAIL_CUSTOM_MAP = new HashMap<>(4,1F);

    static {
        SEQ_FORECAST_DETAIL_CUSTOM_MAP.put(1, "custom1");
        SEQ_FORECAST_DETAIL_CUSTOM_MAP.put(2, "custom2");
        SEQ_FORECAST_DETAIL_CUSTOM_MAP.put(3, "custom3");
    }

    public static Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        List<Long> systemIdList = new ArrayList<>(1);
        systemIdList.add(systemId);
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet(CustomDimSeqHelper.class.getName(), DBRouteConst.TMC,
                getQuerySql(QUERY_SQL_BY_SYSTEM, new ArrayList<>(systemIdList)))) {
            Map<Long, Integer> customDimSeqMap = new HashMap<>(4, 1F);
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                // If two rows share an fid, the later row's sequence wins.
                customDimSeqMap.put(row.getLong(ID), row.getInteger(SEQ));
            }
            return customDimSeqMap;
        }
    }

    private static String getQuerySql(String sql, Collection<Long> paramIdList) {
        return String.format(sql, getInIdParameter(paramIdList));
    }

    private static <T> String getInIdParameter(Collection<T> ctrRecordList) {
        // Each id becomes its String.valueOf form, joined by commas. For example, [7, 9] becomes
        // "7,9" inside "in (%s)".
        return ctrRecordList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
