/*
 * Is a currency member that adds no fields, and its create() override makes copy() return a
 * CurrencyMember.
 */
package kd.tmc.cff.business.dto.dimesion.member;

public class CurrencyMember extends DimMember {


    @Override
    protected DimMember create() {
        return new CurrencyMember();
    }

}
