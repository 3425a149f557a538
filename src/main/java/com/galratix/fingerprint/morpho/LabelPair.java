/*
 * Holds a boolean selection flag together with a text label and renders the pair as one
 * tab-separated line.
 */
package com.galratix.fingerprint.morpho;

/**
 * Pairing of a boolean flag and a text label.
 */
public class LabelPair {

    public boolean selected;
    public String label;

    public LabelPair(boolean selected, String label) {
        this.selected = selected;
        this.label = label;
    }

    /**
     * Picks the prefix by the flag. For example, with selected true and label "A",
     * formatLine("no", "yes") gives "yes\tA".
     */
    public String formatLine(String falseLabel, String trueLabel) {
        return (selected ? trueLabel : falseLabel) + "\t" + label;
    }
}
