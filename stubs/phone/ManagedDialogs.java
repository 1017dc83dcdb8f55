package phone;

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
 * Stand-in for the phone's own managed dialogs. Robolectric's Activity shadow prepares a dialog
 * only when it first creates it, and then through onPrepareDialog(int, Dialog) alone; this shadow
 * (named in robolectric.properties) hands showDialog and dismissDialog back to Android's Activity
 * code, which calls onPrepareDialog(int, Dialog, Bundle) before every show, as a phone does.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        reflector(Framework.class, activity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);
    }
}
