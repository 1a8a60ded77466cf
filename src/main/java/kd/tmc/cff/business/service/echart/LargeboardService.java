/*
 * Declares a public service class with no fields, methods or behaviour.
 */
package kd.tmc.cff.business.service.echart;

public class LargeboardService {
}
