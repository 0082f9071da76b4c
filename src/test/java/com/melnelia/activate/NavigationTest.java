/*
 * Checks that the navigation bar holds five buttons and that the remote tab shows first. Tapping
 * the volumes button shows its tab, hides the remote tab and moves the selection marker from the
 * remote button to the volumes button.
 */
package com.melnelia.activate;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class NavigationTest extends AppTestBase {
    @Test
    public void navBarShowsFiveButtonsAndSwitchesTabs() {
        ActivateMainActivity activity = launch();
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.layout_nav_bar)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_remote).getVisibility());

        activity.findViewById(R.id.nav_volumes).performClick();
        // The tab switch is only checked after the main looper has run its queued work.
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_volumes).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_remote).getVisibility());
        // Each nav button holds its own nav_selected marker; unselected buttons use INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_volumes).findViewById(R.id.nav_selected).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nav_remote).findViewById(R.id.nav_selected).getVisibility());
    }
}
