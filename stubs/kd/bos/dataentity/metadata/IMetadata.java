// Stand-in for the platform interface kd.bos.dataentity.metadata.IMetadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
