/*
 * Declares a generic class that has no members or behaviour.
 */
package kd.tmc.cff.business.converter.spread;

public class BitSetConverter<T> {
}
