/*
 * Fields of the opening amount entity (cff_openingamount).
 */
package kd.tmc.cff.common.property;

public final class OpeningAmountProp {

    /** Fields read by the opening amount query service. */
    public static final String SELECT_PROP_QUERY_SERVICE_USE = "id,openingconfig,balancedate,predictionorg,"
            + "currencymem,currency,predictionsubject,predictioncustom1,predictioncustom2,predictioncustom3,amountfield";

    private OpeningAmountProp() {
    }
}
