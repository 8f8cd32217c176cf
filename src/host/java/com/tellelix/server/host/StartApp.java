/*
 * Runs the app on the JVM as a JUnit test. main picks a Robolectric graphics mode from whether a
 * native runtime library for this machine's architecture is on the classpath, then runs the one
 * test and turns its result into the exit code. open starts the verification server, sets up
 * NotificationActivity and drains the main looper. It then walks the view tree, and inside Compose
 * roots the semantics tree, printing every text it finds. It reads back the mode that main chose
 * to decide whether the decor view is drawn into a PNG.
 */
package com.tellelix.server.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import com.tellelix.server.NotificationActivity;
import com.tellelix.stubs.VerificationServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import android.os.Looper;

/**
 * The app's host here: opens NotificationActivity as a user would (Robolectric stands for the
 * device), with the verification stand-in from stubs/ running, prints the texts on the screen and,
 * where Robolectric's native runtime has a library for this machine (NATIVE graphics), writes a
 * screenshot to target/screenshot.png; elsewhere it runs in the default (LEGACY) graphics mode.
 * On SDK 35 the native runtime is android-all's native/linux/<arch>/libandroid_runtime.so.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    private static final String GRAPHICS_MODE = "robolectric.graphicsMode";

    public static void main(String[] args) {
        // A mode given on the command line is kept; main only chooses one when the property is
        // unset.
        if (System.getProperty(GRAPHICS_MODE) == null) {
            // Java reports 64-bit x86 as amd64, but the runtime directory is named x86_64; any
            // other name is used unchanged.
            String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
            boolean nativeRuntime = StartApp.class.getClassLoader()
                    .getResource("native/linux/" + arch + "/libandroid_runtime.so") != null;
            // Set before the test runs, so open later reads the same value back.
            System.setProperty(GRAPHICS_MODE, nativeRuntime ? "NATIVE" : "LEGACY");
        }
        // Exit code 0 only when the test passed, 1 on any failure or error; System.exit ends the
        // JVM right after the run.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        // Started before the activity exists, so anything the activity asks of it during setup
        // finds it listening.
        VerificationServer verification = new VerificationServer(VerificationServer.DEFAULT_PORT).start();
        try {
            ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
            // Runs work posted to the main looper during setup before the tree is read, so texts
            // set by posted work are already in place.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View root = controller.get().getWindow().getDecorView();
            printTexts(root);
            if (!"NATIVE".equals(System.getProperty(GRAPHICS_MODE))) {
                System.out.println("screenshot: not written (graphics mode " + System.getProperty(GRAPHICS_MODE) + ")");
                return;
            }
            // With the @Config screen of 411 x 891 dp at xxhdpi (3 px per dp), a full-screen decor
            // view is 1233 x 2673 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path that resolves against the working directory; the FileOutputStream
            // constructor throws if target/ does not exist.
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            verification.stop();
        }
    }

    private static void printTexts(View view) {
        // Compose text is not held in TextViews, so it is only found through the semantics tree of
        // a RootForTest host.
        if (view instanceof RootForTest) {
            printNode(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode());
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printNode(SemanticsNode node) {
        for (Object entry : node.getConfig()) {
            java.util.Map.Entry<?, ?> property = (java.util.Map.Entry<?, ?>) entry;
            // Entries are matched by the key's name; the Text value is a list, one entry per text
            // in the node, each printed on its own line.
            if (((SemanticsPropertyKey<?>) property.getKey()).getName().equals("Text")) {
                for (Object text : (java.util.List<?>) property.getValue()) {
                    System.out.println(text);
                }
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            printNode(child);
        }
    }
}
