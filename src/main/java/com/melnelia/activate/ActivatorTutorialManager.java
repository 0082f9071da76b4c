/*
 * Holds the tutorial state in one shared instance. startTutorialMode turns the mode on, rewinds to
 * the first entry and reads the entries through TutorialFileUtil only when none are loaded yet.
 * getCurrentEntry and getNextEntry then walk the list forward by index.
 */
package com.melnelia.activate;

import android.app.Activity;

import com.melnelia.activate.support.TutorialFileUtil;
import com.melnelia.sharedlib.TutorialEntry;

import java.util.List;

public class ActivatorTutorialManager {

    private static ActivatorTutorialManager sManager;
    private boolean tutorialModeOn;
    private List<TutorialEntry> content;
    private int currentEntryIndex;

    public static ActivatorTutorialManager getInstance() {
        if (sManager == null) {
            sManager = new ActivatorTutorialManager();
        }
        return sManager;
    }

    private ActivatorTutorialManager() {
    }

    boolean isTutorialModeOn() {
        return tutorialModeOn;
    }

    /**
     * Later starts reuse the loaded list.
     */
    void startTutorialMode(Activity activity) {
        tutorialModeOn = true;
        currentEntryIndex = 0;
        if (content == null) {
            content = TutorialFileUtil.readTutorialFile(activity);
        }
    }
    void stopTutorialMode() {
        tutorialModeOn = false;
    }

    /**
     * Needs startTutorialMode first, and throws on an empty list.
     */
    TutorialEntry getCurrentEntry() {
        return content.get(currentEntryIndex);
    }

    /**
     * Example with 3 entries: index 0 moves to 1, 1 moves to 2, and at 2 it returns null while the
     * index stays put.
     */
    TutorialEntry getNextEntry() {
        if (currentEntryIndex <= (content.size() - 2)) {
            // Another entry follows the current one
            ++currentEntryIndex;
            return getCurrentEntry();
        } else {
            // No more
            return null;
        }
    }

}
