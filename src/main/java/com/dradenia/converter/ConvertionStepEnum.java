package com.dradenia.converter;

/**
 * Progress bar steps.
 * 
 * Values as ordinal() are used to determine the current step so <b>don't change their order</b>.
 * 
 */
public enum ConvertionStepEnum {
    PROCESSING_STYLES, PROCESSING_ROWS, STEP_END, STEP_1, STEP_2, STEP_3, STEP_4, STEP_5, STEP_6, STEP_7, STEP_8, STEP_9, STEP_10;

    /**
     * Returns the constant whose ordinal equals id, or null when out of range; for example, 2
     * gives STEP_END.
     */
    public final static ConvertionStepEnum fromID(int id) {
        ConvertionStepEnum res = null;

        for (ConvertionStepEnum curr : values()) {
            if (curr.ordinal() == id) {
                res = curr;
                break;
            }
        }

        return res;
    }
}
