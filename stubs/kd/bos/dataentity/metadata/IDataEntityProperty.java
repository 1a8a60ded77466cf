// Stand-in for the platform interface kd.bos.dataentity.metadata.IDataEntityProperty: a named property with a value class.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();
}
