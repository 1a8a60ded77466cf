/*
 * Declares an empty converter class with no fields or methods.
 */
package kd.tmc.cff.business.converter;

public class InoutCollectConverter {

}
