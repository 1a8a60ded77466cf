/*
 * A prediction model (cff_predictionmodel) of a system: header, related dimensions with their
 * member scopes (PredictionDim) and the subject items (PredictionItem), kept as a flat list whose
 * items are also linked to their children.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.cff.common.enums.PredictionInputTypeEnum;

/**
 * Both lists start empty and are handed out by reference through the getters and setters. The
 * query methods read predictionDimList and the flat predictionItemList only; they never walk
 * childrenItem.
 */
public class PredictionModelDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long systemId;
    private Long creatorId;
    private boolean enable;
    private String status;
    private String comment;
    private List<PredictionDim> predictionDimList = new ArrayList<>();
    private List<PredictionItem> predictionItemList = new ArrayList<>();

    /**
     * Member scope of the related dimension with the given number; empty when the model has no
     * such dimension.
     */
    public Set<Long> getMemberScopeByDimNumber(String dimNumber) {
        // Scans in list order and answers with the first dimension whose number matches and whose
        // scope is non-null. A matching dimension with a null scope is skipped, so a later entry
        // with the same number can still answer.
        for (PredictionDim dim : predictionDimList) {
            if (Objects.equals(dim.getNumber(), dimNumber) && dim.getDimensionMemberScope() != null) {
                // Returns a copy as a HashSet, so duplicate members collapse and the caller can
                // change the set without touching the model. For example, scope [7, 7, 9] gives
                // {7, 9}.
                return new HashSet<>(dim.getDimensionMemberScope());
            }
        }
        // Returns a new mutable empty set rather than a shared constant, so callers may add to it.
        return new HashSet<>();
    }

    /**
     * Dimension record id (cff_dimension or cff_detailplanfields) to its member scope.
     */
    public Map<Long, List<Long>> collectMemberScopeMapByDimId() {
        // LinkedHashMap keeps the dimensions in list order. The list size serves as the initial
        // capacity.
        Map<Long, List<Long>> result = new LinkedHashMap<>(predictionDimList.size());
        for (PredictionDim dim : predictionDimList) {
            // A later dimension with the same dimDBId overwrites the earlier value but keeps the
            // first key position. Scope lists are put as they are, without copying, and may be
            // null.
            result.put(dim.getDimDBId(), dim.getDimensionMemberScope());
        }
        return result;
    }

    /**
     * Distinct subject ids of all items.
     */
    public List<Long> getAllSubjectIds() {
        // Drops null subject ids, and distinct keeps first-occurrence order. For example, subjects
        // [10, null, 10, 12] give [10, 12].
        return predictionItemList.stream().map(PredictionItem::getSubjectId).filter(Objects::nonNull)
                .distinct().collect(Collectors.toList());
    }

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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<PredictionDim> getPredictionDimList() {
        return predictionDimList;
    }

    public void setPredictionDimList(List<PredictionDim> predictionDimList) {
        this.predictionDimList = predictionDimList;
    }

    public List<PredictionItem> getPredictionItemList() {
        return predictionItemList;
    }

    public void setPredictionItemList(List<PredictionItem> predictionItemList) {
        this.predictionItemList = predictionItemList;
    }

    /**
     * A related dimension of the model (relateddim_entry row). dimType is the entity of the
     * dimension record, "cff_dimension" or "cff_detailplanfields"; number is the dimension number,
     * or the detail dimension type for detail plan fields.
     */
    public static class PredictionDim implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long dimDBId;
        private String dimType;
        private String number;
        /**
         * Starts as FALSE and the setter maps null back to FALSE, so getCheckMultiObj does not
         * return null.
         */
        private Boolean checkMultiObj = Boolean.FALSE;
        /**
         * Starts empty, but setDimensionMemberScope may store null. getMemberScopeByDimNumber
         * skips such a dimension, and collectMemberScopeMapByDimId puts the null into its map.
         */
        private List<Long> dimensionMemberScope = new ArrayList<>();

        public Long getDimDBId() {
            return dimDBId;
        }

        public void setDimDBId(Long dimDBId) {
            this.dimDBId = dimDBId;
        }

        public String getDimType() {
            return dimType;
        }

        public void setDimType(String dimType) {
            this.dimType = dimType;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Boolean getCheckMultiObj() {
            return checkMultiObj;
        }

        public void setCheckMultiObj(Boolean checkMultiObj) {
            // Treats a null argument as FALSE, which keeps the field non-null.
            this.checkMultiObj = checkMultiObj == null ? Boolean.FALSE : checkMultiObj;
        }

        public List<Long> getDimensionMemberScope() {
            return dimensionMemberScope;
        }

        public void setDimensionMemberScope(List<Long> dimensionMemberScope) {
            this.dimensionMemberScope = dimensionMemberScope;
        }
    }

    /**
     * One subject item of the model (items_treeentry row). childrenItem holds the direct children;
     * it stays empty for a leaf.
     */
    public static class PredictionItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        private Long subjectId;
        /**
         * No default, so this is null until set.
         */
        private PredictionInputTypeEnum predictionInputType;
        private String inputModel;
        private String inputScheme;
        private String applyCondition;
        private String sourceBill;
        /**
         * Boxed Boolean with no default, so callers can see null as well as true or false.
         */
        private Boolean needCoverData;
        /**
         * Starts empty for a leaf. setChildrenItem may store null, which collectChildren treats
         * the same as no children.
         */
        private List<PredictionItem> childrenItem = new ArrayList<>();

        /**
         * All descendants, without the item itself, in pre-order.
         */
        public List<PredictionItem> getAllChildItem() {
            // The item itself is never added, because collectChildren starts from its children.
            List<PredictionItem> result = new ArrayList<>();
            collectChildren(this, result);
            return result;
        }

        /**
         * Works depth-first: each child is added before its own descendants, which gives
         * pre-order. For example, item A with children B (which has child C) and D yields [B, C,
         * D].
         */
        private static void collectChildren(PredictionItem item, List<PredictionItem> result) {
            // A null children list counts as empty, so the recursion ends at that item.
            List<PredictionItem> children = item.getChildrenItem() == null ? Collections.emptyList() : item.getChildrenItem();
            for (PredictionItem child : children) {
                result.add(child);
                collectChildren(child, result);
            }
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public PredictionInputTypeEnum getPredictionInputType() {
            return predictionInputType;
        }

        public void setPredictionInputType(PredictionInputTypeEnum predictionInputType) {
            this.predictionInputType = predictionInputType;
        }

        public String getInputModel() {
            return inputModel;
        }

        public void setInputModel(String inputModel) {
            this.inputModel = inputModel;
        }

        public String getInputScheme() {
            return inputScheme;
        }

        public void setInputScheme(String inputScheme) {
            this.inputScheme = inputScheme;
        }

        public String getApplyCondition() {
            return applyCondition;
        }

        public void setApplyCondition(String applyCondition) {
            this.applyCondition = applyCondition;
        }

        public String getSourceBill() {
            return sourceBill;
        }

        public void setSourceBill(String sourceBill) {
            this.sourceBill = sourceBill;
        }

        public Boolean getNeedCoverData() {
            return needCoverData;
        }

        public void setNeedCoverData(Boolean needCoverData) {
            this.needCoverData = needCoverData;
        }

        public List<PredictionItem> getChildrenItem() {
            return childrenItem;
        }

        public void setChildrenItem(List<PredictionItem> childrenItem) {
            this.childrenItem = childrenItem;
        }
    }
}
