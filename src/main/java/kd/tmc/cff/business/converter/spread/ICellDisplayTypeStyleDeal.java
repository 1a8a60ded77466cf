/*
 * Declares an interface with no methods, so implementing it adds nothing.
 */
package kd.tmc.cff.business.converter.spread;

public interface ICellDisplayTypeStyleDeal {
}
