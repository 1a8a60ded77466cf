/*
 * Serializable holder for a subject-matching rule: its id, enabled flag, owning master-data id,
 * entity type, a default subject id and the list of subject mapping items. It has no logic.
 * MatchRuleDTO carries one of these per rule, and any field that is not set stays null or false.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;
import java.util.List;

public class SubjectMatchRuleInfo implements Serializable {

    private Long id;

    private boolean enable;

    private Long systemId;

    private String entityType;

    //默认值科目映射项
    private Long defSubject;

    /**
     * The getter returns this list and the setter stores it without copying, so edits to it are
     * seen by every holder.
     */
    private List<SubjectMatchRuleMapping> subjectMatchRuleMapping;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getDefSubject() {
        return defSubject;
    }

    public void setDefSubject(Long defSubject) {
        this.defSubject = defSubject;
    }

    public List<SubjectMatchRuleMapping> getSubjectMatchRuleMapping() {
        return subjectMatchRuleMapping;
    }

    public void setSubjectMatchRuleMapping(List<SubjectMatchRuleMapping> subjectMatchRuleMapping) {
        this.subjectMatchRuleMapping = subjectMatchRuleMapping;
    }
}
