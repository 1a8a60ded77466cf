// Stand-in for the platform class kd.tmc.fbp.common.builder.SingleTaskContext: FormulaGetHandle reads the
// variables from the formula text alone, so the source entity type is not kept.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
    }
}
