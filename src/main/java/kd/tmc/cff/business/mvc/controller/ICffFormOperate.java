/*
 * Contract for a form operation. doOperate produces a result, then the caller invokes exactly one
 * of onOperateSuccess, onOperateWarn or onOperateError, followed by afterDoThings.
 */
package kd.tmc.cff.business.mvc.controller;

import kd.tmc.cff.business.dto.CffOperateResultDTO;

public interface ICffFormOperate<T> {

    /**
     * 实现此方法，执行操作所需的逻辑
     */
    CffOperateResultDTO<T> doOperate();
    /**
     * 操作执行成功的后续逻辑。实现此方法，进行所需的逻辑处理。
     * */
    void onOperateSuccess(CffOperateResultDTO<T> result);
    /**
     * 操作执行失败的后续逻辑，实现此方法，进行所需的逻辑处理。
     * */
    void onOperateError(CffOperateResultDTO<T> result);
    /**
     * 有提示警告就提示
     * */
    void onOperateWarn(CffOperateResultDTO<T> result);

    /**
     * 操作执行完成后执行的方法，对于需要前台执行后面代码以及需要使用result的，在这里实现
     * */
    void afterDoThings(CffOperateResultDTO<T> result);
}
