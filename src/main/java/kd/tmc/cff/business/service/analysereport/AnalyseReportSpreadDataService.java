/*
 * Declares conversion of a computed report model into a spreadsheet Book, with amounts kept in
 * yuan.
 */
package kd.tmc.cff.business.service.analysereport;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.spread.widget.core.Book;

public interface AnalyseReportSpreadDataService {
	/**
	 * 转换报表模型为电子表格数据。报表模型里的值的数据单位是元，结果数据单位也是是元
	 * @param report 报表模型
	 * @return 电子表格数据
	 */
    Book convertModelToBook(AnalyseTplReportCalcModelDTO report);
}
