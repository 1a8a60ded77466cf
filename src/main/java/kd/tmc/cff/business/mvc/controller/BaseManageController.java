/*
 * Runs form operations and routes their results. The result of doOperate selects the success,
 * warning or error handler, and afterDoThings runs afterwards. Exceptions are logged and then
 * either rethrown or turned into a business exception. The two entry points differ only in how
 * they treat a KDBizException.
 */
package kd.tmc.cff.business.mvc.controller;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.CffOperateResultDTO;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class BaseManageController {

    private static final Log logger = LogFactory.getLog(BaseManageController.class);

    protected <T> void doFormOperate(AbstractCffFormOperate<T> formOperate){
        try {
            CffOperateResultDTO<T> result = formOperate.doOperate();
            if(result.isSuccess()){
                formOperate.onOperateSuccess(result);
            }else if(result.isWarning()){
                formOperate.onOperateWarn(result);
            }else if(!result.isSuccess() && !result.isWarning()){
                formOperate.onOperateError(result);
            }
            formOperate.afterDoThings(result);
        }catch (KDBizException e){
            logger.error("应用发生业务异常，请查看日志.", e);
            throw e;
        }catch (Exception e){
            logger.error("应用发生系统中断异常，请查看日志.", e);
            packageException(e);
        }
    }

    protected <T> CffOperateResultDTO<T> doFormOperateOnlyWarn(AbstractCffFormOperate<T> formOperate){
        CffOperateResultDTO<T> result = CffOperateResultDTO.success();
        try {
            result = formOperate.doOperate();
            if(result.isSuccess()){
                formOperate.onOperateSuccess(result);
            }else if(result.isWarning()){
                formOperate.onOperateWarn(result);
            }else if(!result.isSuccess() && !result.isWarning()){
                formOperate.onOperateError(result);
            }
            formOperate.afterDoThings(result);
        }catch (KDBizException e){
            result = CffOperateResultDTO.warn(e.getMessage());
            formOperate.onOperateWarn(result);
        }catch (Exception e){
            logger.error("应用发生系统中断异常，请查看日志.", e);
            packageException(e);
        }
        return result;
    }

    private static void packageException(Exception e) {
        // This method always throws, so the catch blocks that call it never fall through.
        String errorMsg = String.format(ResManager.loadKDString("应用程序发生系统中断异常，请查看日志，TraceID：%1$s，错误：%2$s。", "BaseManageController_0", "tmc-fpm-business", new Object[0]), RequestContext.get().getTraceId(), ExceptionUtils.getMessage(e));
        throw new KDBizException(errorMsg);
    }
}
