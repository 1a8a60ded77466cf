/*
 * Contract for a custom plugin that returns balance data for one mapping config as a DataSet, and
 * says whether the application should process that data on its own.
 */
package kd.tmc.cff.business.service.balance.api;

import kd.bos.algo.DataSet;

/**
 * 作用：外部自定义的数据模型对接插件
 */
public interface IStockBalanceDataPlugin {

    /**
    * @Description 查询数据的方法
    * @param param 查询条件
    * @return kd.bos.algo.DataSet 返回Dataset，结构需要和配置的一致
    */
    DataSet queryBalanceData(StockBalanceDataParam param);

    /**
     * 是否需要应用层独立处理余额数据的方法，默认是true, 具体子类根据需要重写这个方法，
     * 重写这个方法就相当于单独处理实体存储的数据
     * 如果不需要，则直接返回false
     * @param param 查询条件
     * @return boolean
     */
    default boolean isBalanceData(StockBalanceDataParam param) {
        return Boolean.TRUE;
    }
}
