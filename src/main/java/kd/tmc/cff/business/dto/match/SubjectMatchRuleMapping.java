/*
 * One subject match rule row: the condition JSON (conditiondata_tag) and the subject member that
 * a matching bill is assigned to.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;

public class SubjectMatchRuleMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String condition;
    private final Long subject;

    public SubjectMatchRuleMapping(String condition, Long subject) {
        this.condition = condition;
        this.subject = subject;
    }

    public String getCondition() {
        return condition;
    }

    public Long getSubject() {
        return subject;
    }
}
