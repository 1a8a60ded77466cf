/*
 * Loads stock balance records (cff_stockbalance) in two ways: by organisations and a date, or from
 * an analysis report query. The report path loads the fund plan system once and reads its period,
 * org and currency dimensions from it. It then works out a predict-point date and collects the
 * source ids of enabled orgs and currencies, including currencies mapped to bd_currency.
 * Conditions from the scheme's fund-distribution chart series are added before the load. Other
 * helpers test one record against a JSON CRCondition and turn bill numbers into primary keys.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no state besides the logger; every method is static, so the methods can be called in any
 * order.
 */
public class StockBalanceRepository {

    private static final Log logger = LogFactory.getLog(StockBalanceRepository.class);

    /**
     * 根据 组织列表 and 日期 加载 存量余额 单据集合
     *
     * @param orgIds 组织id集合
     * @param date   日期
     * @return DynamicObject[] 单据集合
     */
    public static DynamicObject[] loadStockBalanceByOrgAndDate(List<Long> orgIds, Date date) {
        // 查询字段
        String prop = String.join(",", "id", "billno", "org", "currency", "bizdate", "balance",
                "modifytime", "createtime", "enddate", "acctpurpose", "stockbalconfig", "creator", "financingvarieties", "investvarieties");
        // 查询条件
        List<QFilter> qFilters = new ArrayList<>(3);
        // A null or empty orgIds adds no org condition, so records of every organisation valid on
        // the date are loaded.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            qFilters.add(new QFilter("org", "in", orgIds.toArray()));
        }
        // Together with the enddate condition, a record counts when bizdate <= date < enddate; for
        // example, bizdate on the 1st and enddate on the 10th matches the 9th but not the 10th.
        qFilters.add(new QFilter("bizdate", "<=", date));
        qFilters.add(new QFilter("enddate", ">", date));
        // 查询存量余额
        return BusinessDataServiceHelper.load("cff_stockbalance", prop, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 根据报表查询参数加载存量余额数据
     * 本方法从资金计划体系中获取预测时点、基准期间和明细维度，并根据报表查询参数构建查询，
     * 最后通过查询条件从数据库中加载存量余额数据。
     *
     * @param reportQueryParam 报表查询参数，包含体系id，当前日期，基准期间等参数
     * @return 返回一个DynamicObject数组，包含加载的存量余额数据；参数、体系id、组织或币种为空时返回空数组
     */
    public static DynamicObject[] loadStockBalanceByParam(AnalyseReportQueryDTO reportQueryParam) {
        // Each early exit returns an empty array rather than null, so callers can always iterate
        // the result.
        if (EmptyUtil.isEmpty(reportQueryParam)) {
            logger.info("报表查询参数为空，直接返回空数组，不执行查询。");
            return new DynamicObject[]{};
        }
        // 1. 获取预计时点，使用体系中预计时点维度的期间类型
        Long systemId = reportQueryParam.getSystemId();
        // 如果体系id为空，直接返回空数组
        if (EmptyUtil.isEmpty(systemId)) {
            logger.info("体系ID为空，直接返回空数组，不执行查询。");
            return new DynamicObject[]{};
        }
        // The loaded system supplies the period dimension here and the org and currency dimensions
        // below, so all three come from the same system.
        FundPlanSystem system = BodySystemRepository.loadSystem(systemId);
        // 获取预测时点
        Date queryDate = getPredictPointDate(reportQueryParam.getCurrentDate(), reportQueryParam.getBeginPeriodId(), system.getMainDimensionByDimType(DimensionType.PERIOD));
        // 2、构建查询
        QFilter filter = new QFilter("bizdate", "<=", queryDate)
                .and("enddate", ">", queryDate);
        // 添加组织条件
        List<Long> orgIds = getEnabledOrgIds(reportQueryParam, system);
        // The list is also empty when predictOrgId is not a member of the system's org dimension,
        // or when that member and all its children are disabled.
        if (EmptyUtil.isEmpty(orgIds)) {
            logger.info("组织维度为空，直接返回空数组，不执行查询。");
            return new DynamicObject[]{};
        }
        // Orgs are matched by the dimension members' source ids, the ids that stock balance
        // records store in org.
        filter.and(new QFilter("org", "in", orgIds));
        // 添加币种条件
        List<Long> currencyIds = getEnabledCurrencyIds(reportQueryParam, system);
        // An empty currency list stops the query here instead of loading records for no currency.
        if (EmptyUtil.isEmpty(currencyIds)) {
            logger.info("币种维度为空，直接返回空数组，不执行查询。");
            return new DynamicObject[]{};
        }
        // The chart-series conditions added next can only narrow the date, org and currency filter
        // built so far.
        filter.and(new QFilter("currency", "in", currencyIds));

        // 添加分析方案图表配置条件
        addCircleConfigFilter(reportQueryParam.getAnalyseSchemeId(), filter);
        // 3、执行查询
        return TmcDataServiceHelper.load("cff_stockbalance", "balance,billno,id,org,currency,bizdate,enddate,financingvarieties,investvarieties,acctpurpose,finorgtype,stockbalconfig",
                filter.toArray());
    }

    /**
     * 判断单据是否匹配现金流配置的过滤条件
     *
     * @param express json格式的过滤条件字符串
     * @param entity  单据
     * @return 是否匹配
     */
    public static boolean isMatchCondition(String express, DynamicObject entity) {
        // A missing expression or record counts as no match, never as matching everything.
        if (EmptyUtil.isEmpty(express) || EmptyUtil.isEmpty(entity)) {
            return false;
        }
        ConditionFactory conditionFactory = new ConditionFactory();
        // The JSON is parsed once, and the factory is set up with the record's entity type name so
        // the condition's fields resolve against that type.
        CRCondition crCondition = SerializationUtils.fromJsonString(express, CRCondition.class);
        conditionFactory.init(crCondition, entity.getDynamicObjectType().getName());
        List<String> allFields = conditionFactory.getAllFields(crCondition);
        // Only the fields the condition references are copied into the plain object that the
        // condition is evaluated on.
        return conditionFactory.isMatchCondition(conditionFactory.convertToPlainObject(entity, allFields));
    }

    /**
     * 根据当前时间获取 当前显示的图表 预测时点
     *
     * @param currentDate  当前日期
     * @param beginPeriodId 当前日期所在的Period关联明细维度成员id
     * @param periodDim     明细维度
     * @return 预测时点
     */
    public static Date getPredictPointDate(Date currentDate, Long beginPeriodId, Dimension periodDim) {
        // 默认使用当前时间查询，
        Date queryDate = currentDate;
        //判断基准期间是否已在当前日期之前结束
        PeriodMember beginPeriodMem = periodDim.getDimMemberById(beginPeriodId, PeriodMember.class);
        // The base period counts as history only if its end date is strictly before currentDate; a
        // period ending on currentDate itself does not.
        boolean isHistory = beginPeriodMem.getEndDate().before(currentDate);
        // In the history case the date comes from the period set that matches the base period's
        // type. Otherwise, if currentDate lies inside the base period, its start date is passed
        // through getLastDay. A base period that lies wholly after currentDate keeps currentDate.
        if (isHistory) {
            // Children are collected from every member of the period dimension, so periods of the
            // base period's type under any parent are considered.
            List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);
            //基准期间范围，获取所有正确的期间范围
            PeriodType periodType = beginPeriodMem.getPeriodType();
            Long periodTypeId = beginPeriodMem.getPeriodTypeId();
            List<PeriodMember> reportPeriodMemList = new ArrayList<>(periodList.size());
            for (PeriodMember periodMember : periodList) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, periodTypeId));
                // A month-week base period also collects year-week children with the same
                // periodTypeId, so a week can be found under either scheme.
                if (PeriodType.MONTH_WEEK == periodType) {
                    //如果是月周类型，同时取年周类型的期间
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodTypeId));
                }
            }
            // If no member has the base period's type, queryDate stays currentDate.
            if (EmptyUtil.isNoEmpty(reportPeriodMemList)) {
                //判断当前期间在预测期间范围内
                Optional<PeriodMember> periodMember = reportPeriodMemList.stream().filter(i -> DateRangeUtils.inRange(i.getStartDate(), i.getEndDate(), currentDate)).findFirst();
                // The first period whose range contains currentDate wins, and its start date is
                // passed through getLastDay with 1.
                if (periodMember.isPresent()) {
                    //预测当天日期按所在期间开始日期计算
                    queryDate = DateUtils.getLastDay(periodMember.get().getStartDate(), 1);
                } else {
                    //当前日期不在任何期间内，取当前日期之前最近一个期间的结束日期
                    Optional<PeriodMember> nearestPeriod = reportPeriodMemList.stream().filter(v -> v.getEndDate().before(currentDate)).max(Comparator.comparing(PeriodMember::getEndDate));
                    // Otherwise the period that ended latest before currentDate is used. For
                    // periods ending on the 10th and 20th and currentDate on the 25th, the 20th is
                    // chosen; if none ended earlier, currentDate is kept.
                    if (nearestPeriod.isPresent()) {
                        //预测当天日期取最近的一个期间的结束日期
                        queryDate = nearestPeriod.get().getEndDate();
                    }
                }
            }
        } else if (DateRangeUtils.inRange(beginPeriodMem.getStartDate(), beginPeriodMem.getEndDate(), currentDate)) {
            //预测当天日期按所在期间开始日期计算
            queryDate = DateUtils.getLastDay(beginPeriodMem.getStartDate(), 1);
        }
        // Callers use this date as the single point at which records must be valid: bizdate on or
        // before it and enddate after it.
        return queryDate;
    }

    /**
     * 获取启用的组织id列表
     *
     * @param reportQueryParam 报表查询条件
     * @param system           资金计划体系
     * @return 启用的组织id列表
     */
    private static List<Long> getEnabledOrgIds(AnalyseReportQueryDTO reportQueryParam, FundPlanSystem system) {
        // 查询参数中选中的组织
        Long predictOrgId = reportQueryParam.getPredictOrgId();
        // 获取体系的组织维度
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // 获取选中的组织维度
        DimMember dimMemberById = orgDim.getDimMemberById(predictOrgId);
        // 如果选中的组织维度为空，则返回空列表
        if (dimMemberById == null) {
            // An unknown org yields an empty list, which makes loadStockBalanceByParam return no
            // records.
            return Collections.emptyList();
        }
        // 获取选中的组织的所有启用子组织的id列表
        List<Long> orgIds = dimMemberById.getAllChildMember()
                .stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getSourceId)
                .collect(Collectors.toList());
        // 如果选中的组织维度为启用状态，则将选中的组织id添加到列表中
        if (dimMemberById.isEnable()) {
            // A disabled selected org is left out, but its enabled children still count.
            orgIds.add(dimMemberById.getSourceId());
        }
        // 返回启用的组织id列表
        return orgIds;
    }


    /**
     * 获取已启用的币种ID列表
     * <p>
     * 该方法首先获取币种维度，然后从中筛选出启用的币种，并根据币种ID与映射关系筛选出币种ID列表。
     * 如果报表查询参数中的币种列表为空，则返回所有已启用的币种ID列表；
     * 否则，返回与查询参数中的币种列表相匹配的已启用币种ID列表。
     *
     * @param reportQueryParam 报表查询参数，包含查询条件和过滤条件
     * @param system           资金计划体系，用于获取币种维度和维度成员映射关系
     * @return 符合条件的已启用币种ID列表
     */
    public static List<Long> getEnabledCurrencyIds(AnalyseReportQueryDTO reportQueryParam, FundPlanSystem system) {
        // 获取币种维度
        Dimension currencyDimension = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // 获取已启用的币种维度成员ID列表
        List<Long> enableCurrencyDims = currencyDimension.getAllDimMemberList(CurrencyMember.class)
                .stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        // 加载维度成员映射关系
        List<DimMemberMapping> dimMemberMappings = DimensionMemberMappingRepository.loadDimMemberMappingBySystemId(system.getId());
        // 获取报表查询参数中的币种ID列表
        List<Long> currencyIds = reportQueryParam.getPredictCurrencyId();
        // 筛选出币种维度对应的映射关系，并获取货币ID列表
        List<Long> currencyMapList = dimMemberMappings.stream()
                .filter(v -> v.getDimId().equals(currencyDimension.getId()))
                .filter(v -> v.getMainEntityType().equals("bd_currency"))
                .flatMap(v -> v.getMappings().stream())
                .filter(v -> enableCurrencyDims.contains(v.getMemberId()))
                .filter(v -> EmptyUtil.isEmpty(currencyIds) || currencyIds.contains(v.getMemberId()))
                .map(MappingInfo::getMainId)
                .collect(Collectors.toList());
        // Mapping entries are kept only for this currency dimension with main entity bd_currency,
        // and only for enabled members, matched by member id (and, with currencies selected, only
        // for selected members). With no currency selected, every enabled member's source id is
        // returned.
        if (EmptyUtil.isEmpty(currencyIds)) {
            // 如果币种ID列表为空，则返回所有已启用币种的源ID列表
            List<Long> enableCurrencyIds = currencyDimension.getAllDimMemberList(CurrencyMember.class)
                    .stream()
                    .filter(DimMember::isEnable)
                    .map(DimMember::getSourceId)
                    .collect(Collectors.toList());
            // 如果映射关系中也有货币ID列表，则将映射关系中的货币ID添加到返回列表中
            if (EmptyUtil.isNoEmpty(currencyMapList)) {
                // Mapped bd_currency ids are appended to the source ids, so duplicates can occur;
                // they only repeat values in the IN condition.
                enableCurrencyIds.addAll(currencyMapList);
            }
            return enableCurrencyIds;
        }
        // 如果报表查询参数中有币种ID列表，则返回与参数列表相匹配的已启用币种源ID列表
        List<Long> selectCurrencyId = currencyDimension.getAllDimMemberList(CurrencyMember.class)
                .stream()
                .filter(DimMember::isEnable)
                .filter(i -> currencyIds.contains(i.getId()))
                .map(DimMember::getSourceId)
                .collect(Collectors.toList());
        // 如果映射关系中也有货币ID列表，则将映射关系中的货币ID添加到返回列表中
        if (EmptyUtil.isNoEmpty(currencyMapList)) {
            // Selected ids are compared with member ids but returned as source ids; the mapped ids
            // of the selected enabled members are appended.
            selectCurrencyId.addAll(currencyMapList);
        }
        return selectCurrencyId;
    }

    /**
     * 根据分析方案中图表组件的配置添加过滤条件
     *
     * @param analyseSchemeId 分析方案ID，用于确定要使用的图表组件和配置数据
     * @param filter          筛选条件对象，用于构造和承载筛选逻辑
     */
    private static void addCircleConfigFilter(Long analyseSchemeId, QFilter filter) {
        // 加载对应的分析方案
        DynamicObject analyseScheme = TmcDataServiceHelper.loadSingleFromCache(analyseSchemeId, "cff_analyse_scheme");
        // 获取图表组件条目集合
        DynamicObjectCollection chartEntry = analyseScheme.getDynamicObjectCollection("chart_entry");
        // 过滤出包含有效图表组件且用途包含资金分布图的条目
        Optional<DynamicObject> optional = chartEntry.stream()
                .filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("chart_component")))
                .filter(v -> UseTypeEnum.isExistFundsDis(v.getDynamicObject("chart_component").getString("usetype")))
                .findFirst();
        // 如果存在符合条件的图表组件，则进行后续处理
        if (optional.isPresent()) {
            // 加载图表组件的详细信息
            DynamicObject chartComponent = BusinessDataServiceHelper.loadSingleFromCache("cff_chart_components", new QFilter[]{new QFilter("id", "=", optional.get().getDynamicObject("chart_component").getPkValue())});
            // 获取图表组件的序列值条目集合
            DynamicObjectCollection seriesValueEntry = chartComponent.getDynamicObjectCollection("seriesvalueentry");

            // 初始化配置过滤器为null
            QFilter configFilter = null;
            // 遍历序列值条目集合，处理每个条目的配置过滤器
            for (DynamicObject seriesValue : seriesValueEntry) {
                // 从JSON字符串反序列化图表系列条目维度信息
                ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(seriesValue.getString("datasetting_tag"), ChartSeriesEntryDimInfoDTO.class);
                // 基于维度信息创建CRCondition对象
                CRCondition crCondition = SerializationUtils.fromJsonString(dimInfoDTO.getExpress(), CRCondition.class);
                // Only the first chart entry whose component usetype passes isExistFundsDis is
                // used. Each of its series rows holds a JSON datasetting_tag whose express becomes
                // one condition.
                FilterCondition filterCondition = crCondition.getFilterCondition();
                // Every filter row is pointed at cff_stockbalance, so the condition's fields are
                // resolved against stock balance metadata whatever entity it was written for.
                filterCondition.getFilterRow().forEach(v -> v.setEntityNumber("cff_stockbalance"));
                // The builder uses the stock balance entity type, so the resulting QFilter uses
                // that entity's field names.
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("cff_stockbalance"), filterCondition, true);
                // 构建过滤器表达式
                filterBuilder.buildFilter(true);
                // 组合当前过滤器表达式到总体配置过滤器中
                configFilter = null == configFilter ? filterBuilder.getQFilter() : configFilter.or(filterBuilder.getQFilter());
            }

            // 如果存在配置过滤器，则将其添加到筛选条件对象中
            if (null != configFilter) {
                // Series conditions are OR-ed together and then AND-ed onto the main filter. With
                // series A and B the query becomes date, org and currency AND (A OR B); with no
                // series, the filter is left as it was.
                filter.and(configFilter);
            }
        }
    }

    /**
     * 根据单据编号列表加载存量余额id
     *
     * @param billNos 单据编号列表
     * @return 与给定单据编号匹配的存量余额id列表，如果没有匹配的单据则返回空列表
     */
    public static List<Long> loadStockBalanceIdsByBillNos(List<String> billNos) {
        // 使用查询服务帮助类获取与给定单据编号匹配的存量余额id
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_stockbalance",
                new QFilter[]{new QFilter("billno", "in", billNos)},
                null, -1);
        // 如果没有找到匹配的单据，则返回一个空列表
        if (EmptyUtil.isEmpty(ids)) {
            // An empty match gives a new list rather than null. Otherwise every primary key is
            // cast to Long, so the entity's keys must be Long values.
            return new ArrayList<>(0);
        }
        // 将查询结果中的ID转换为Long类型，并收集到列表中返回
        return ids.stream().map(v -> (Long) v).collect(Collectors.toList());
    }
}
