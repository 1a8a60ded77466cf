// Stand-in for the platform interface kd.tmc.fbp.common.builder.ISingleTaskContext: the context of a formula parse.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);
}
