package com.draviren.djkumatiemak;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs: Robolectric's own activity shadow prepares a dialog only
 * when it creates it, while a phone calls onPrepareDialog on every showDialog. This runs the
 * platform's own showDialog, dismissDialog and removeDialog.
 */
@Implements(Activity.class)
public class ShadowManagedDialogsActivity extends ShadowActivity {
  /**
   * The activity the reflector calls into.
   */
  @RealObject private Activity activity;

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    // @Direct runs the platform's own method rather than the shadow's, so onPrepareDialog runs on
    // every show, as on a phone.
    return reflector(Dialogs.class, activity).showDialog(id, args);
  }

  @Implementation
  @Override
  protected void showDialog(int id) {
    reflector(Dialogs.class, activity).showDialog(id);
  }

  @Implementation
  @Override
  protected void dismissDialog(int id) {
    reflector(Dialogs.class, activity).dismissDialog(id);
  }

  @Implementation
  @Override
  protected void removeDialog(int id) {
    reflector(Dialogs.class, activity).removeDialog(id);
  }

  @ForType(Activity.class)
  interface Dialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void showDialog(int id);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }
}
