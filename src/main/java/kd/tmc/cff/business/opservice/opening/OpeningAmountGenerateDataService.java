/*
 * Finds every enabled record in cff_bodysysmanage whose apptypevalue equals either the CFF value
 * or the FPM and CFF values joined together. It then asks the data handle service to generate data
 * for each record's id. All systems share one date window, computed once: the end is the current
 * date and the start comes from DateUtils.getLastDay with 30. The entities passed to process are
 * never read, so the query alone decides the work. Systems are handled one at a time, in query
 * order.
 */
package kd.tmc.cff.business.opservice.opening;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.opening.OpeningAmountGenerateDataDTO;
import kd.tmc.cff.business.service.opening.OpeningAmountDataHandleService;
import kd.tmc.cff.business.service.opening.impl.OpeningAmountDataHandleServiceImpl;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 期初资金预测分析-生成基础数据
 */
public class OpeningAmountGenerateDataService extends AbstractTmcBizOppService {

    /**
     * Created once per instance; process reaches it only through getDataHandleService, so a
     * subclass overriding that getter changes the handler used.
     */
    private OpeningAmountDataHandleService dataHandleService = new OpeningAmountDataHandleServiceImpl();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 获取启用的现金域主体
        List<Object> bodySystemIds = QueryServiceHelper.queryPrimaryKeys("cff_bodysysmanage",
                new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("apptypevalue", "in", Arrays.asList(AppTypeEnum.CFF.getValue(), AppTypeEnum.FPM.getValue() + AppTypeEnum.CFF.getValue()))
                }, null, -1
        );
        // With no matching systems nothing is generated, and no dates are computed.
        if (EmptyUtil.isEmpty(bodySystemIds)) {
            return;
        }
        // 结束日期
        Date endDate = DateUtils.getCurrentDate();
        // 开始日期
        Date startDate = DateUtils.getLastDay(endDate, 30);
        for (Object systemId : bodySystemIds) {
            // A new DTO for each system, so no generateData call sees another system's values.
            OpeningAmountGenerateDataDTO generateDataDTO = new OpeningAmountGenerateDataDTO();
            // Keys come back as plain objects; going through toString turns numeric or string keys
            // into a Long, and a non-numeric key would throw NumberFormatException.
            generateDataDTO.setSystemId(Long.valueOf(systemId.toString()));
            generateDataDTO.setStartDate(startDate);
            generateDataDTO.setEndDate(endDate);
            /* 生成基础数据 */
            getDataHandleService().generateData(generateDataDTO);
        }
    }

    public OpeningAmountDataHandleService getDataHandleService() {
        return dataHandleService;
    }

}
