package elija.android.hebrew.voice.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognizerIntent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.ContactsProvider;

/** Each job of the app, played through MainActivity as a phone user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * In these tests this row ends every spoken search's list; the "(red)" suffix is added by rows
     * for text drawn in red.
     */
    private static final String NOT_FOUND = "לא מצאתי (red)";
    private final Application application = RuntimeEnvironment.getApplication();
    private ContactsProvider contacts;

    @Before
    public void phone() {
        // A new provider before every test, so contacts added by one test never reach another.
        contacts = ContactsProvider.install();
    }

    /**
     * Adds at most one non-primary number (none when number is null) and one membership per group
     * title; a repeated title adds a second membership row for the same group.
     */
    private long contact(String name, String number, int type, String... groups) {
        long id = contacts.addContact(name);
        if (number != null)
            contacts.addNumber(id, number, type, false);
        for (String group : groups)
            contacts.addToGroup(id, group);
        return id;
    }

    /**
     * READ_CONTACTS is granted every time and further permissions only when the caller names them;
     * the recognizer must exist before launch, since without it the speak button starts disabled.
     */
    private MainActivity start(String... granted) throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(application).grantPermissions(granted);
        phone.Phone.installRecognizer();
        return phone.Phone.launch().get();
    }

    private static List<String> say(MainActivity activity, String... phrases) {
        phone.Phone.say(activity, Arrays.asList(phrases));
        return shown(activity);
    }

    /** The rows of the open dialog's list, else of the main list. */
    private static List<String> shown(MainActivity activity) {
        return phone.Phone.rows(phone.Phone.shownList(activity));
    }

    /**
     * Fails with a NullPointerException when no dialog is showing or the dialog has no view with
     * that id.
     */
    private static void press(int button) {
        phone.Phone.openDialog().findViewById(button).performClick();
    }

    /**
     * Builds the options menu as the menu button does and selects the item by id, the same call
     * the window makes on a tap.
     */
    private static void choose(MainActivity activity, int item) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, phone.Phone.menu(activity).findItem(item));
    }

    private static String title() {
        return shadowOf(phone.Phone.openDialog()).getTitle().toString();
    }

    /**
     * MODE_PRIVATE truncates the file, so each call replaces what an earlier call wrote.
     */
    private void writeAliases(String text) throws Exception {
        try (FileOutputStream out = application.openFileOutput("alias.txt", Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String aliases() throws Exception {
        return new String(Files.readAllBytes(application.getFileStreamPath("alias.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** The call intents started, after the permission request that the start records. */
    private Intent nextCall(MainActivity activity) {
        // Drains the started intents in order, skipping any that are not ACTION_CALL, and returns
        // the first call; the skipped intents are consumed and a later read cannot see them.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(started.getAction()))
                return started;
        return null;
    }

    @Test
    public void launcherOpensTheMainScreenWithTheScreenOnUntilDestroyed() throws Exception {
        // Written before the launch, so the two alias lists checked below show what the activity
        // read while starting.
        writeAliases("דנה=דנית\n");
        ActivityController<? extends MainActivity> controller = phone.Phone.launch();
        MainActivity activity = controller.get();

        assertTrue(activity.findViewById(R.id.speakButton) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.imageButton_MainActivity_Menu) instanceof ImageButton);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // While the activity lives the keyguard lock is disabled; the last assertion expects
        // destroy to enable it again.
        assertFalse(shadowOf(activity.lock).isEnabled());
        // All three permissions are expected in one request, in this order.
        assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.DISABLE_KEYGUARD }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList("דנה"), MatchAliasWord.contactListWord);
        assertEquals(Arrays.asList("דנית"), MatchAliasWord.voiceRecognitionMatch);

        // The flag and the lock are checked only after the whole teardown, not after each step.
        controller.pause().stop().destroy();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(activity.lock).isEnabled());
    }

    @Test
    public void withoutRecognizerTheSpeakButtonIsDisabled() throws Exception {
        // No installRecognizer call, so no activity resolves ACTION_RECOGNIZE_SPEECH.
        MainActivity activity = phone.Phone.launch().get();

        assertFalse(activity.findViewById(R.id.speakButton).isEnabled());
        assertEquals("במכשיר לא קיימת מערכת לזיהוי קולי", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spokenNameListsEachMatchingContactOnceInNameOrder() throws Exception {
        // The group משפחה is given twice, yet the expected row names it once.
        contact("משה לוי", "1", Phone.TYPE_HOME, "משפחה", "חברים", "משפחה");
        contact("אבי (משה)", "2", Phone.TYPE_HOME);
        contact("כהן-משה", "3", Phone.TYPE_HOME);
        // A name containing משה but with no number is expected to be left out of the results.
        contact("משה בלי טלפון", null, 0);
        contact("דנה", "4", Phone.TYPE_HOME);
        // משהו only starts with משה, and it is not expected in the results, while names where משה
        // is set off by a space, parentheses or a hyphen are.
        contact("משהו", "5", Phone.TYPE_HOME);
        MainActivity activity = start();

        // Three phrases, one with a double space, all name משה: each matching contact appears
        // once, in display-name order, followed by NOT_FOUND.
        Intent asked = phone.Phone.say(activity, Arrays.asList("תתקשר למשה", "תתקשר  משה", "משה"));
        assertEquals(Arrays.asList("אבי (משה)", "כהן-משה", "משה לוי | משפחה, חברים", NOT_FOUND),
                shown(activity));
        // The request asks the recognizer for Hebrew (iw_IL), free-form speech and the given
        // prompt.
        assertEquals("iw_IL", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("דבר לאט וברור", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        assertEquals(Arrays.asList(NOT_FOUND), say(activity, "יוסי"));
        assertEquals("לא קיבלת את התוצאה הרצויה?\nלחץ לא מצאתי ולמד את האפליקציה", ShadowToast.getTextOfLatestToast());
        // Revoked after launch, so the next search runs without READ_CONTACTS; the expected result
        // is only NOT_FOUND plus a toast about the missing permission.
        shadowOf(application).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(Arrays.asList(NOT_FOUND), say(activity, "משה"));
        assertEquals("לא קיימת הרשאה לקריאת אנשי קשר", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingRecognizedShowsItsDialogAndKeepsTheList() throws Exception {
        contact("דנה", "1", Phone.TYPE_HOME);
        MainActivity activity = start();
        // Kept to show at the end that neither empty recognition replaced the list.
        List<String> found = say(activity, "דנה");

        // An empty result list and, below, a list holding one empty phrase both open the
        // no-recognition dialog.
        phone.Phone.say(activity, Arrays.asList());
        assertEquals("אין זיהוי קולי", title());
        press(R.id.button_Close_no_voice);
        assertNull(phone.Phone.openDialog());

        phone.Phone.say(activity, Arrays.asList(""));
        assertEquals("אין זיהוי קולי", title());
        // Back closes the dialog just as its close button does.
        phone.Phone.openDialog().onBackPressed();
        assertNull(phone.Phone.openDialog());
        assertEquals(found, shown(activity));
    }

    @Test
    public void tappingAContactWithOneNumberCallsItOnceAllowed() throws Exception {
        contact("דנה", "050-1234567", Phone.TYPE_MOBILE);
        MainActivity activity = start();
        say(activity, "דנה");
        // Without CALL_PHONE the tap toasts, starts no call and leaves the activity open.
        phone.Phone.tap(activity, 0);
        assertEquals("לא קיימת הרשאה להוצאת שיחות", ShadowToast.getTextOfLatestToast());
        assertNull(nextCall(activity));
        assertFalse(activity.isFinishing());

        // Granting after launch is enough, since the second tap on the same row places the call.
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.Phone.tap(activity, 0);
        // The tel: URI keeps the number as stored, dashes included, and the activity finishes
        // after placing the call.
        assertEquals("tel:050-1234567", nextCall(activity).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalNumbersAreChosenFromALabelledListWithThePrimaryOnTop() throws Exception {
        // contact() stores number 1 as HOME and the next line stores it again; the expected dialog
        // lists 1 only once among its eight rows.
        long id = contact("רון", "1", Phone.TYPE_HOME);
        contacts.addNumber(id, "1", Phone.TYPE_HOME, false);
        contacts.addNumber(id, "2", Phone.TYPE_CAR, false);
        // Numbers 3 and 5 are both primary, yet only 3 heads the expected list while 5 keeps a
        // later place.
        contacts.addNumber(id, "3", Phone.TYPE_WORK, true);
        contacts.addNumber(id, "4", Phone.TYPE_MOBILE, false);
        contacts.addNumber(id, "5", Phone.TYPE_WORK_MOBILE, true);
        contacts.addNumber(id, "6", Phone.TYPE_ASSISTANT, false);
        contacts.addNumber(id, "7", Phone.TYPE_COMPANY_MAIN, false);
        contacts.addNumber(id, "8", Phone.TYPE_PAGER, false);
        // CALL_PHONE is granted at start, so choosing a number dials it at once.
        MainActivity activity = start(Manifest.permission.CALL_PHONE);
        say(activity, "רון");
        phone.Phone.tap(activity, 0);

        assertEquals("רון", title());
        assertEquals(Arrays.asList("3 | עבודה", "2 | רכב", "1 | בית", "4 | נייד", "5 | נייד בעבודה", "6 | עוזר",
                "7 | חברה", "8 | אחר"), shown(activity));
        // Cancel toasts and closes the number dialog without a call.
        press(R.id.cancelButton);
        assertEquals("בוטל", ShadowToast.getTextOfLatestToast());
        assertNull(phone.Phone.openDialog());

        // The picker reopens, and row 1 dials 2, the second number as listed, not the second
        // number stored.
        phone.Phone.tap(activity, 0);
        phone.Phone.tap(activity, 1);
        assertEquals("tel:2", nextCall(activity).getDataString());
    }

    @Test
    public void notFoundTeachesTheCheckedPhrasesAsAliases() throws Exception {
        // An existing pair that the save below must keep, after the new pairs.
        writeAliases("תמר=תמרה\n");
        MainActivity activity = start();
        // With no contacts only NOT_FOUND shows; tapping it opens the words dialog with the first
        // three phrases checked and the fourth not.
        assertEquals(Arrays.asList(NOT_FOUND), say(activity, "דנית", "דינה", "דנה ית", "דני"));
        phone.Phone.tap(activity, 0);
        assertEquals("המילים ששמעתי", title());
        assertEquals(Arrays.asList("[x] דנית", "[x] דינה", "[x] דנה ית", "[ ] דני"),
                shown(activity));

        // Saving with the source field empty is refused with a toast, and the dialog stays open
        // for the next steps.
        press(R.id.saveButtonWords);
        assertEquals("מילת מקור לא קיימת", ShadowToast.getTextOfLatestToast());
        ((EditText) phone.Phone.openDialog().findViewById(R.id.editTextWords)).setText(" דנה ");
        // Unchecks דינה, so only the two phrases still checked are saved, each as source=phrase
        // with the source trimmed of its spaces.
        phone.Phone.tap(activity, 1);
        press(R.id.saveButtonWords);
        assertEquals("מילים נשמרו", ShadowToast.getTextOfLatestToast());
        assertEquals("דנה=דנית\nדנה=דנה ית\nתמר=תמרה\n", aliases());

        // Reopening checks the first three phrases again, so tapping rows 0 to 2 leaves none
        // checked; the save then toasts that nothing was chosen and closes the dialog.
        phone.Phone.tap(activity, 0);
        ((EditText) phone.Phone.openDialog().findViewById(R.id.editTextWords)).setText("דנה");
        for (int row = 0; row < 3; row++)
            phone.Phone.tap(activity, row);
        press(R.id.saveButtonWords);
        assertEquals("לא נבחרו מילים", ShadowToast.getTextOfLatestToast());
        assertNull(phone.Phone.openDialog());
    }

    @Test
    public void learnedPhrasesFindTheirContactOnALaterStart() throws Exception {
        // A source may be a whole name with a space: רוני points to רון כהן.
        writeAliases("דנה=דנית\nרון כהן=רוני\n");
        contact("דנה לוי", "1", Phone.TYPE_HOME);
        contact("רון כהן", "2", Phone.TYPE_HOME);
        contact("רון", "3", Phone.TYPE_HOME);
        MainActivity activity = start();

        // דנית leads through its alias to דנה, which finds דנה לוי; רוני leads to רון כהן, which
        // finds that contact but not the one named רון alone.
        assertEquals(Arrays.asList("דנה לוי", NOT_FOUND), say(activity, "דנית"));
        assertEquals(Arrays.asList("רון כהן", NOT_FOUND), say(activity, "רוני"));
    }

    @Test
    public void aliasListFromTheMenuDeletesTheCheckedPairs() throws Exception {
        // Three pairs, shown in the dialog as "source = phrase" rows, all unchecked at first.
        writeAliases("א=1\nב=2\nג=3\n");
        MainActivity activity = start();
        choose(activity, R.id.menu_icontext_alias_words);
        assertEquals("מילים נרדפות", title());
        assertEquals(Arrays.asList("[ ] א = 1", "[ ] ב = 2", "[ ] ג = 3"), shown(activity));
        // Delete with nothing checked only toasts.
        press(R.id.button_alias_table_delete);
        assertEquals("לא נבחרו מילים", ShadowToast.getTextOfLatestToast());

        // Reopened from the menu: checking rows 0 and 2 and deleting leaves only the middle pair
        // in the file.
        choose(activity, R.id.menu_icontext_alias_words);
        phone.Phone.tap(activity, 0);
        phone.Phone.tap(activity, 2);
        press(R.id.button_alias_table_delete);
        assertEquals("ב=2\n", aliases());

        choose(activity, R.id.menu_icontext_alias_words);
        press(R.id.button_alias_table_cancel);
        assertNull(phone.Phone.openDialog());
    }

    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        MainActivity activity = start();
        choose(activity, R.id.menu_icontext_help);
        assertEquals("עזרה", title());
        press(R.id.button_Close_Help);
        assertNull(phone.Phone.openDialog());

        choose(activity, R.id.menu_icontext_about);
        assertEquals("אודות", title());
        press(R.id.about_button_close);
        assertNull(phone.Phone.openDialog());
        choose(activity, R.id.menu_icontext_about);
        // The rate button closes the about dialog and opens the store page through a market: URI.
        press(R.id.button_rate_app);
        assertNull(phone.Phone.openDialog());
        assertEquals("market://details?id=elija.android.hebrew.voice.call",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception {
        MainActivity activity = start();
        choose(activity, R.id.menu_icontext_share_app);

        // Share starts a chooser that wraps an ACTION_SEND carrying the web store link as plain
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://play.google.com/store/apps/details?id=elija.android.hebrew.voice.call",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void headsetButtonShowsItsActionAndStopsTheBroadcast() {
        boolean[] passedOn = { false };
        // A second receiver for the same action at priority 0; if it never runs, a receiver
        // earlier in the ordered broadcast aborted it.
        IntentFilter lower = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        lower.setPriority(0);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = true;
            }
        }, lower);
        phone.Phone.headset();

        assertEquals("0", ShadowToast.getTextOfLatestToast());
        assertFalse(passedOn[0]);
    }
}
