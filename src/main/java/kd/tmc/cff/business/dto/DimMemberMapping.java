/*
 * A dimension member mapping (cff_dimensionmember): business base data of the main entity,
 * optionally combined with an assist entity, mapped to members of one dimension.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.business.dto.match.MappingInfo;

/**
 * A plain serializable bean with no logic of its own. Every field is only stored and read through
 * its accessors, and no method checks that assistEntity and assistEntityType agree with each
 * other.
 */
public class DimMemberMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Boxed Long, so it stays null until setDimId is called, and the setter also accepts null.
     */
    private Long dimId;
    private String mainEntityType;
    /**
     * A primitive boolean, so it reads false until set. assistEntityType is stored separately and
     * may hold a value even while this flag is false.
     */
    private boolean assistEntity;
    private String assistEntityType;
    /**
     * No initializer, so getMappings returns null until setMappings is called.
     */
    private List<MappingInfo> mappings;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(String mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public boolean isAssistEntity() {
        return assistEntity;
    }

    public void setAssistEntity(boolean assistEntity) {
        this.assistEntity = assistEntity;
    }

    public String getAssistEntityType() {
        return assistEntityType;
    }

    public void setAssistEntityType(String assistEntityType) {
        this.assistEntityType = assistEntityType;
    }

    public List<MappingInfo> getMappings() {
        return mappings;
    }

    /**
     * Stores the given reference without copying it. Later changes to the caller's list, or to the
     * list returned by getMappings, change this mapping.
     */
    public void setMappings(List<MappingInfo> mappings) {
        this.mappings = mappings;
    }
}
