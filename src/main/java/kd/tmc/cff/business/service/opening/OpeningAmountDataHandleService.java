/*
 * Declares how opening amount data is produced and stored: generation from a parameter object,
 * generation by a scheduled task over an effective date range, and a batch save of DTOs.
 */
package kd.tmc.cff.business.service.opening;

import java.util.Date;
import java.util.List;

import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountGenerateDataDTO;

/**
 * 期初金额数据处理服务
 *
 */
public interface OpeningAmountDataHandleService {

    /**
     * 生成期初金额数据
     * @param param 生成参数
     */
    void generateData(OpeningAmountGenerateDataDTO param);

    /**
     * 通过定时任务生成期初金额数据
     * @param effectBeginDate 生效开始日期
     * @param effectEndDate 生效结束日期
     */
    void generateDataByTask(Date effectBeginDate, Date effectEndDate);

    void batchSaveRecord(List<OpeningAmountDTO> param);
}
