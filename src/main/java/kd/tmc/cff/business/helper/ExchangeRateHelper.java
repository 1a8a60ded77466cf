/*
 * Builds a map of conversion rates into a report currency for the currency members of one body
 * system. Member ids are first resolved against cff_member to their sourceid, the base-data
 * currency id. Rates are then fetched by those base ids from one rate table for one date, but the
 * returned map stays keyed by the member ids. A missing rate either stops the call with a
 * formatted business error or falls back to rate 1.
 */
package kd.tmc.cff.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExchangeRateHelper {

    /**
     * 构建汇率汇总
     *
     * @param systemId                 体系id
     * @param reportCurrencyId         目标币别id, 即报表币别
     * @param convertCurrencyIdScope   待转币别id集合
     * @param exchangeRateTableId      汇率表id
     * @param exchangeRateDate         汇率的日期
     * @param errorMsg                 错误消息, 含三个String.format参数 %s, 依次为汇率表名称、源币别名称、目标币别名称
     * @return <币别id, 汇率>
     */
    public static Map<Object, BigDecimal> buildExchangeRateMap(Long systemId, Long reportCurrencyId, List<Long> convertCurrencyIdScope, Long exchangeRateTableId, Date exchangeRateDate, String errorMsg) {

        //step: 拿到待转币别id和目标币别id
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(8);
        QFilter currencyFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", DimensionType.CURRENCY.getNumber());

        // The report currency is always queried along with the scope, so its sourceid can be found
        // even when the scope is null or empty.
        List<Long> currencyIds = new ArrayList<>();
        currencyIds.add(reportCurrencyId);
        if (EmptyUtil.isNoEmpty(convertCurrencyIdScope)){
            currencyIds.addAll(convertCurrencyIdScope);
        }
        currencyFilter.and("id", "in", currencyIds);

        DynamicObjectCollection currencyRanges = QueryServiceHelper.query("cff_member",
                "id,sourceid", new QFilter[]{currencyFilter});

        // Scope ids that are not currency members of this system never become keys of the result;
        // with no rows at all, only the report currency is returned, at rate 1.
        if (EmptyUtil.isEmpty(currencyRanges)) {
            exchangeRateMap.put(reportCurrencyId, BigDecimal.ONE);
            return exchangeRateMap;
        }

        //获取目标币别的元数据id
        Long reportCurrencySourceId = currencyRanges.stream()
                .filter(i -> Objects.equals(i.getLong("id"),  reportCurrencyId))
                .map(i -> i.getLong("sourceid"))
                .findFirst()
                .orElse(0L);

        // The report member is the rate target and must map to a base currency; when its row is
        // absent, the 0L fallback sends this path back to a map holding only the report currency
        // at 1.
        if (EmptyUtil.isEmpty(reportCurrencySourceId)) {
            exchangeRateMap.put(reportCurrencyId, BigDecimal.ONE);
            return exchangeRateMap;
        }

        //step: 获取汇率
        for(DynamicObject currencyRange : currencyRanges){

            Long sourceCurrencyId =  currencyRange.getLong("id");

            // The report currency converts to itself at 1, with no rate-table lookup.
            if (Objects.equals(sourceCurrencyId, reportCurrencyId)) {
                exchangeRateMap.put(sourceCurrencyId,  BigDecimal.ONE);
                continue;
            }

            long sourceId = currencyRange.getLong("sourceid"); //获取源币别的元数据id
            // Example: report member 10 has sourceid 1 and scope member 11 has sourceid 2; the
            // table is asked for the rate from base currency 2 to base currency 1 on the date, and
            // a result r is stored under key 11.
            BigDecimal exchangeValue = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceId,
                    reportCurrencySourceId, exchangeRateDate);

            if (exchangeValue == null ) {
                Map<Object, DynamicObject> currencyMap = TmcDataServiceHelper.loadFromCache("bd_currency", "name", new QFilter("id", "in", Arrays.asList(reportCurrencySourceId, sourceId)).toArray());
                DynamicObject exchangeRateTable = QueryServiceHelper.queryOne("bd_exratetable", "id,name,number", new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
                String exchangeRateTableName = Optional.ofNullable(exchangeRateTable)
                        .map(o -> o.getString("name"))
                        .orElse("-");
                DynamicObject currency = currencyMap.get(sourceId);
                DynamicObject reportCurrency = currencyMap.get(reportCurrencySourceId);

                // The error is raised only when both names resolve; errorMsg receives the table
                // name ("-" when the table row is missing), then the source name, then the report
                // name.
                if (!EmptyUtil.isEmpty(currency) && !EmptyUtil.isEmpty(reportCurrency)){
                    throw new KDBizException(String.format(errorMsg, exchangeRateTableName, currency.getString("name"), reportCurrency.getString("name")));
                }

                // When either currency is not found in bd_currency, the member gets rate 1 instead
                // of failing.
                exchangeRateMap.put(sourceCurrencyId,  BigDecimal.ONE);

            }else {
                exchangeRateMap.put(sourceCurrencyId, exchangeValue);
            }
        }
        return exchangeRateMap;
    }
}
