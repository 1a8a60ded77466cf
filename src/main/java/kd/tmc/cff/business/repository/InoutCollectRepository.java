/*
 * Declares a class in the repository package that has no fields or methods.
 */
package kd.tmc.cff.business.repository;

public class InoutCollectRepository {
}
