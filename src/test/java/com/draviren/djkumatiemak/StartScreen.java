/*
 * Launches the activity that the screen property names, while a station started through the host
 * runs, then prints the action bar title, the visible texts and the button descriptions, and
 * writes a PNG of the window. The station is stopped in finally, even when launching or drawing
 * throws.
 */
package com.draviren.djkumatiemak;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches a screen through the host, prints what it shows and saves a
 * screenshot as target/SCREEN.png. Run it with
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio563794
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartScreen {
  @Test
  public void start() throws Exception {
    String name = System.getProperty("screen", "Audio563794");
    Host host = new Host();
    host.startStation();
    try {
      // asSubclass rejects a named class that is not an Activity with a ClassCastException.
      Activity screen = host.launch(Class.forName("com.draviren.djkumatiemak." + name).asSubclass(Activity.class), null).get();
      System.out.println("Screen: " + screen.getActionBar().getTitle());
      View root = screen.getWindow().getDecorView();
      print(root, "");
      // createBitmap throws when the root has zero width or height, so the window must be laid out
      // by now.
      Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new android.graphics.Canvas(shot));
      File file = new File("target/" + name + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + file.getAbsolutePath());
    } finally {
      host.stopStation();
    }
  }

  /** The visible texts and buttons, in layout order. */
  private static void print(View view, String indent) {
    // A view that is not VISIBLE is skipped with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    // A Button is a TextView and prints its text; an ImageButton has none, so its content
    // description prints in brackets.
    if (view instanceof ImageButton) {
      System.out.println(indent + "[" + view.getContentDescription() + "]");
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Children keep the same indent, so the output is flat, one line per shown item in layout
      // order.
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
    }
  }
}
