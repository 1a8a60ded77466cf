/*
 * Chooses the member converter for a dimension type, returning a new instance on each call.
 */
package kd.tmc.cff.business.converter.member;

import java.util.Objects;

import kd.tmc.cff.common.enums.DimensionType;

public class MemberConverterFactory {

    public static IMemberConverter createMemberConverterByDimType(DimensionType dimensionType){
        // A null type gets the default converter, as does any type with no case below. Every path
        // therefore returns a converter that maps at least the base fields.
        if(Objects.isNull(dimensionType)){
            return new DefaultMemberConverter();
        }
        switch(dimensionType){
            case PERIOD:
                return new PeriodMemberConverter();
            case ORG:
                return new OrgMemberConverter();
            case SUBJECTS:
                return new AccountMemberConverter();
            case METRIC:
                return new MetricMemberConverter();
            case CURRENCY:
                return new CurrencyMemberConverter();
            default:
                return new DefaultMemberConverter();
        }
    }
}
