package kd.tmc.cff.business.dto;

import java.io.Serializable;

/**
 * 收支及差额汇总报表取数集合
 */
public class InoutCollectDTO  implements Serializable {
}
