/*
 * Declares read access to opening amount records: filtered loading into DTOs, and the source bill
 * numbers for given record ids.
 */
package kd.tmc.cff.business.service.opening;

import java.util.List;

import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountQueryDTO;

public interface OpeningAmountDataQueryService {

    /**
     * 加载期初金额数据
     *
     * @param queryDTO 查询参数
     * @return 期初金额数据
     */
    List<OpeningAmountDTO> loadOpeningAmountDataByParam(OpeningAmountQueryDTO queryDTO);

    List<String> loadAllOpeningAmountDataSourceBillNoByIds(List<Long> recordIds);
}
