/*
 * Syncs historical income and expense detail data for each body system that an enabled practical
 * fetch rule points to. process collects distinct system ids from the selected entities and fills
 * the date range and cover-update flag once from operation variables. Then, for each system, it
 * creates a fetch log, loads the system's organization dimension members and hands the parameter
 * to HistoryInOutDetailDataSyncService. The same parameter object is reused for every system, so
 * the log, system and organization fields are overwritten on each pass.
 */
package kd.tmc.cff.business.opservice.historyinout;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.service.historyinout.impl.HistoryInOutDetailDataSyncService;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HistoryInOutDetailAutoSyncService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // The added fields are the ones process reads from each entity.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("fetchpurpose");
        selector.add("enable");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        SyncForecastDataParam param = new SyncForecastDataParam();

        // Keeps only entities whose fetchpurpose equals the PRACTICAL code, whose enable is "1"
        // and whose bodysys is set. Collecting into a set means two rules on the same system
        // trigger only one sync.
        Set<Long> systemIds = Arrays.stream(dataEntities)
                .filter(v -> v.getString("fetchpurpose").equals(MatchRuleFetchPurposeEnum.PRACTICAL.getCode()))
                .filter(v -> EmptyUtil.equals(v.getString("enable"), "1"))
                .map(v -> v.getDynamicObject("bodysys")).filter(EmptyUtil::isNoEmpty)
                .map(r -> r.getLong("id"))
                .collect(Collectors.toSet());


        // 构建定时取数参数
        addScheduleParam(param);

        for (Long systemId : systemIds) {
            // Each system gets its own log, created before the sync so its id can travel in the
            // parameter.
            DynamicObject log = createLog(LogTypeEnum.HISTORY_INOUT);
            param.setFetchDataLog(new FetchDataLogBean().setId(log.getLong("id")));
            param.setSystemId(systemId);
            // 获取当前体系下的主营业务组织维度的成员
            List<Dimension> dimensions = DimensionRepository.loadDimensions(
                    new QFilter("bodysystem", "=", systemId));
            // Only the first dimension of type ORG in the system is used.
            Dimension dimension = dimensions
                    .stream()
                    .filter(v -> v.getDimType() == DimensionType.ORG).findFirst().get();
            // The sync receives the members' source ids, not the member ids, as organization ids.
            List<Long> orgIds = dimension.getAllDimMemberList()
                    .stream()
                    .map(DimMember::getSourceId)
                    .collect(Collectors.toList());

            // 设置主营业务组织维度的成员
            param.setOrgIds(orgIds);

            // A new sync service is built for each system while the parameter is shared, so
            // beginDate, endDate and coverUpdate are identical for all systems.
            HistoryInOutDetailDataSyncService historyInOutDetailDataSyncService = new HistoryInOutDetailDataSyncService();
            historyInOutDetailDataSyncService.sync(param);
        }
    }

    private void addScheduleParam(SyncForecastDataParam param) {
        // 是否覆盖更新
        String coverUpdateStr = (String) operationVariable.get("coverupdate");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // non-empty text also means no cover update.
        if (EmptyUtil.isNoEmpty(coverUpdateStr)) {
            param.setCoverUpdate(Boolean.parseBoolean(coverUpdateStr)) ;
        }else {
            // 默认不覆盖更新
            param.setCoverUpdate(false);
        }
        // A bizdate other than A, B, C or D sets no range, leaving beginDate and endDate unset.
        // getDataFormat gets true for every begin date and false for every end date.
        String bizDateStr = (String) operationVariable.get("bizdate");
        //本月 type=A
        if (EmptyUtil.equals(bizDateStr,"A")){
            param.setBeginDate(DateUtils.getDataFormat(DateUtils.getFirstDayOfCurMonth(), true));
            param.setEndDate(DateUtils.getDataFormat(DateUtils.getLastDayOfCurMonth(), false));
        }else if (EmptyUtil.equals(bizDateStr,"B")){
            //本周 type=B
            Map<String, Date> weekDate = DateUtils.getWeekDate();
            param.setBeginDate(DateUtils.getDataFormat(weekDate.get("beginDate"), true));
            param.setEndDate(DateUtils.getDataFormat(weekDate.get("endDate"), false));
        }else if (EmptyUtil.equals(bizDateStr,"C")){
            //一个月至今
            param.setBeginDate(DateUtils.getDataFormat(DateUtils.getLastMonth(DateUtils.getCurrentDate(),1), true));
            param.setEndDate(DateUtils.getDataFormat(DateUtils.getCurrentDate(), false));
        }else if (EmptyUtil.equals(bizDateStr,"D")){
            // 三个月内
            param.setBeginDate(DateUtils.getDataFormat(DateUtils.getLastMonth(DateUtils.getCurrentDate(),3), true));
            param.setEndDate(DateUtils.getDataFormat(DateUtils.getCurrentDate(), false));
        }
    }


    /**
     * Builds a log of the given type, marked PROGRESSING and stamped with the current user and
     * time.
     */
    public static DynamicObject createLog(LogTypeEnum logType){
        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        fetchDataLog.set("creator", RequestContext.get().getCurrUserId());
        fetchDataLog.set("createtime", DateUtils.getCurrentTime());
        fetchDataLog.set("execstatus", FetchLogExecStatusEnum.PROGRESSING.getValue());
        fetchDataLog.set("logtype", logType.getValue());
        // The save runs inside the handle from TX.requiresNew, and try-with-resources closes that
        // handle when the save returns.
        try (TXHandle txHandle = TX.requiresNew()) {
            TmcOperateServiceHelper.execOperate("save", "cff_fetch_log", new DynamicObject[]{fetchDataLog}, OperateOption.create());
        }

        // The object passed to the save is returned, so the caller reads its id after saving.
        return fetchDataLog;
    }

}
