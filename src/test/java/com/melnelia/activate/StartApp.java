/*
 * Boots ActivateMainActivity under Robolectric on a fixed 360×720dp portrait hdpi screen and, when
 * a "base" system property is given, first creates a StandInBase so Bluetooth is on. If a "pair"
 * dialog is showing, the test accepts it. It then clicks each navigation button in turn, draws the
 * whole window into a PNG under target/screens and prints every visible non-empty text. The main
 * looper is idled after each step so that posted work, such as fragment changes and the base's
 * answers, has run before the state is read or drawn.
 */
package com.melnelia.activate;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.stubs.StandInBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android would (manifest, application, launcher
 * activity), taps each nav button, saves target/screens/&lt;tab&gt;.png and prints each screen's
 * texts. Run with: mvn -B test -Dtest=StartApp; add -Dbase=pairing|paired|dandelion to turn Bluetooth
 * on with the stand-in base (README, Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-hdpi")
public class StartApp {
    /**
     * NAV_BUTTONS and TAB_NAMES are parallel arrays: the button at index i is saved as
     * TAB_NAMES[i].png, so both must keep the same length and order.
     */
    private static final int[] NAV_BUTTONS = {R.id.nav_remote, R.id.nav_record, R.id.nav_library, R.id.nav_volumes, R.id.nav_settings};
    private static final String[] TAB_NAMES = {"remote", "record", "library", "volumes", "settings"};

    @Test
    public void start() throws Exception {
        // The empty default means no base is created. Any value other than "dandelion" gives a
        // 12-pod base, and only "paired" starts it as paired, so "pairing" and an unknown value
        // both give an unpaired 12-pod base.
        String base = System.getProperty("base", "");
        if (!base.isEmpty()) {
            // Bluetooth on with the stand-in base: in pairing mode (pairing, dandelion) or paired before (paired)
            new StandInBase(base.equals("dandelion") ? ActivatorCommands.FCBaseTypeDandelion
                    : ActivatorCommands.FCBaseType12PodLaguna, base.equals("paired"));
        }
        // The base is created before setup() so that its advertisement is already held by the
        // scanner shadow for any scan the activity starts.
        ActivateMainActivity activity = Robolectric.buildActivity(ActivateMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // When no fragment has this tag, pair is null and the pairing step is skipped.
        DialogFragment pair = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pair");
        if (pair != null) {
            AlertDialog dialog = (AlertDialog) pair.getDialog();
            System.out.println("== pair dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText() + " -> Pair");
            // After the click, idling lets the pairing writes and the base's posted answers run
            // before the link state is printed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== link: " + ActivatorManager.getInstance().getState());
        File dir = new File("target/screens");
        // A directory that already exists is fine; if it cannot be made, the FileOutputStream
        // below throws.
        dir.mkdirs();
        for (int i = 0; i < NAV_BUTTONS.length; i++) {
            activity.findViewById(NAV_BUTTONS[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which comes from the qualifiers:
            // 360dp at hdpi density 1.5 gives a width of 540 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, TAB_NAMES[i] + ".png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("== " + TAB_NAMES[i] + ":" + texts);
        }
    }

    /**
     * Walks the tree depth-first, parent before children, in child index order. isShown() is false
     * when the view or any ancestor is not visible, so hidden tabs and their whole subtrees add
     * nothing. A screen with a label "Remote" and a button "Volume" yields " [Remote] [Volume]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        // Buttons and other TextView subclasses count too, so their labels appear; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
