package kd.tmc.cff.business.service.forecast;

import kd.tmc.cff.business.dto.SyncForecastDataParam;

/**
 * 处理“资金预测数据”接口
 *
 */
public interface IForecastDataService {
    /**
     * 同步资金预测数据
     * @param param -- 同步数据参数
     */
    void sync(SyncForecastDataParam param);

}
