/*
 * Describes a text label as a JSON bean. There is a public target string and a nested
 * LabelStyleDTO that carries the label's colour, text, size, weight and x/y position. The
 * @JSONField annotations bind each style field to a JSON key of the same spelling, so renaming a
 * Java field keeps the wire name unchanged.
 */
package com.calnovo.epg.model;

import com.alibaba.fastjson.annotation.JSONField;

public class EPGLabel {

    public String target;
    @JSONField(name = "labelStyle")
    private LabelStyleDTO labelStyle;

    public LabelStyleDTO getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(LabelStyleDTO labelStyle) {
        this.labelStyle = labelStyle;
    }

    /**
     * Nested style holder. Every numeric field is a boxed Integer, so a key missing from the JSON
     * leaves it null rather than 0.
     */
    public static class LabelStyleDTO {
        @JSONField(name = "labelColor")
        private String labelColor;
        @JSONField(name = "labelContent")
        private String labelContent;
        /**
         * Auto-unboxing a null labelSize, labelWeight, labelX or labelY into an int throws
         * NullPointerException, so callers must null-check these getters first.
         */
        @JSONField(name = "labelSize")
        private Integer labelSize;
        @JSONField(name = "labelWeight")
        private Integer labelWeight;
        @JSONField(name = "labelX")
        private Integer labelX;
        @JSONField(name = "labelY")
        private Integer labelY;

        public String getLabelColor() {
            return labelColor;
        }

        public String getLabelContent() {
            return labelContent;
        }

        public Integer getLabelSize() {
            return labelSize;
        }

        public Integer getLabelWeight() {
            return labelWeight;
        }

        public Integer getLabelX() {
            return labelX;
        }

        public Integer getLabelY() {
            return labelY;
        }

        public void setLabelColor(String labelColor) {
            this.labelColor = labelColor;
        }

        public void setLabelContent(String labelContent) {
            this.labelContent = labelContent;
        }

        public void setLabelSize(Integer labelSize) {
            this.labelSize = labelSize;
        }

        public void setLabelWeight(Integer labelWeight) {
            this.labelWeight = labelWeight;
        }

        public void setLabelX(Integer labelX) {
            this.labelX = labelX;
        }

        public void setLabelY(Integer labelY) {
            this.labelY = labelY;
        }
    }
}
