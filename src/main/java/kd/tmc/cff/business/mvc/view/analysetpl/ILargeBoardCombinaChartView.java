package kd.tmc.cff.business.mvc.view.analysetpl;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.mvc.view.ICffFormView;

/**
 * <p>
 * 预览组合大屏
 * </p>
 */
public interface ILargeBoardCombinaChartView extends ICffFormView {

    /**
     * 初始化数据
     * @param largeBoardDTO
     */
    void  initialPage(AnalyseTplLargeBoardDTO largeBoardDTO);

}
