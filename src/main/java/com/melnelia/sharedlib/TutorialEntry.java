/*
 * Holds one tutorial step: its text, the tag values of the views it points at, an arrow direction
 * and ratio, and whether there are previous and next steps.
 */
package com.melnelia.sharedlib;

import java.util.List;

public class TutorialEntry {

    public int messageIndex;
    public int tagValue;

    public float arrowRatio;
    public List<Integer> targetTagValues;
    public ArrowDirection arrowDirection;

    public String title;
    public String message;

    public boolean hasPrevious;
    public boolean hasNext;

    public enum ArrowDirection {
        NONE,
        UP,
        RIGHT,
        DOWN,
        LEFT,
    }


    /**
     * Prints every field; title and message are wrapped in single quotes, and a null value prints
     * as null.
     */
    @Override
    public String toString() {
        return "TutorialEntry{" +
                "messageIndex=" + messageIndex +
                ", tagValue=" + tagValue +
                ", arrowRatio=" + arrowRatio +
                ", targetTagValues=" + targetTagValues +
                ", arrowDirection=" + arrowDirection +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", hasPrevious=" + hasPrevious +
                ", hasNext=" + hasNext +
                '}';
    }
}
