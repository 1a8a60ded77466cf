/*
 * One element of the dimension-combination JSON array of an opening value rule
 * (cff_openingvaluerule.dimcombina), as read by the one-click model build; the same element as
 * OpeningDimCombinaDTO.
 */
package kd.tmc.cff.business.dto;

import kd.tmc.cff.business.dto.opening.OpeningDimCombinaDTO;

public class OpenValueRuleDimCombinaDTO extends OpeningDimCombinaDTO {

    private static final long serialVersionUID = 1L;
}
