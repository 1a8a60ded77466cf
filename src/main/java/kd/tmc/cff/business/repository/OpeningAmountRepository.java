/*
 * Declares an empty repository class that holds no members or behaviour.
 */
package kd.tmc.cff.business.repository;

public class OpeningAmountRepository {
}
