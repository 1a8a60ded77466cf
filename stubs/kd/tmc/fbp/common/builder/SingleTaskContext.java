// Stand-in for the platform class kd.tmc.fbp.common.builder.SingleTaskContext: holds the source entity type.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
