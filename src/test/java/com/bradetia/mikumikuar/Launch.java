package com.bradetia.mikumikuar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webstub.WebStub;

/**
 * The start: `mvn -B test -Dtest=Launch` runs the app on Robolectric as the host and prints what
 * the screen shows. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    // The web servers of the resource centre: the stand-in at the address the shipped assets name.
    WebStub web = new WebStub(new File("stubs/server/site"));
    web.start(18080);
    AppHost.mountStorage();
    AppHost.rendererCalls();
    MainActivity main = AppHost.startMain().get();
    boolean rules = AppHost.answerRules(main, true);
    AppHost.playSurface(main);

    System.out.println("== rules screen shown and agreed: " + rules);
    System.out.println("== " + ((TextView) main.findViewById(R.id.txtVersion)).getText());
    System.out.println("== start page gone: "
        + (main.findViewById(R.id.lytStart).getVisibility() != View.VISIBLE));
    for (String toast : AppHost.toasts()) {
      System.out.println("== toast: " + toast);
    }
    for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog) {
        System.out.println("== dialog: " + shadowOf((AlertDialog) dialog).getMessage());
      }
    }
    AppHost.waitFor(() -> new File(AppHost.appDir(), "config/model.json").isFile()
        && new File(AppHost.appDir(), "config/motion.json").isFile());
    web.stop();
    System.out.println("== online catalogues fetched: config/model.json, config/motion.json");
    System.out.println("== the renderer was given:");
    for (String line : AppHost.rendererCalls()) {
      System.out.println(line);
    }
  }
}
