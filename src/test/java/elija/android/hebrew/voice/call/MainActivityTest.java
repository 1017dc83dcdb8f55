package elija.android.hebrew.voice.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentOpensTheMainScreen() throws Exception {
        MainActivity activity = Phone.launch().get();

        assertTrue(activity.findViewById(R.id.speakButton) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.imageButton_MainActivity_Menu) instanceof ImageButton);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getCount());
    }
}
