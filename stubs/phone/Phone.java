package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import elija.android.hebrew.voice.call.MainActivity;
import elija.android.hebrew.voice.call.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone around the app and the person holding it: plays the script named by
 * -Dscript=FILE, one action a line, on MainActivity under Robolectric, and prints after each one
 * what the screen shows. It fills the contacts provider stand-in from the script's contact lines
 * and, unless told "no-recognizer", installs a speech recognizer that hands back the phrases of
 * each "say" line.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Phone number types by name, in the order of their values in ContactsContract (1 onward). */
    private static final List<String> TYPES = Arrays.asList(("home mobile work fax_work fax_home pager"
            + " other callback car company_main isdn main other_fax radio telex tty_tdd work_mobile"
            + " work_pager assistant mms").split(" "));

    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;
    private Menu menu;
    private int toasts;

    @Test
    public void play() throws Exception {
        ContactsProvider contacts = ContactsProvider.install();
        boolean recognizer = true;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "contact": contact(contacts, rest); continue;
                case "no-recognizer": recognizer = false; continue;
                case "start":
                    if (recognizer)
                        installRecognizer();
                    start();
                    break;
                case "allow": case "deny": answerPermissions(words[0].equals("allow")); break;
                case "say": say(rest); break;
                case "tap": tap(activity, Integer.parseInt(rest) - 1); break;
                case "type": ((EditText) find(openDialog().getWindow().getDecorView(), EditText.class)).setText(rest); break;
                case "press": press(rest); break;
                case "menu": menu(); break;
                case "choose": choose(rest); break;
                case "back": openDialog().onBackPressed(); break;
                case "headset": headset(); break;
                case "restart": controller.pause().stop().destroy(); start(); break;
                default: throw new IllegalArgumentException("unknown action: " + line);
            }
            report();
        }
    }

    /** "contact NAME | GROUP, GROUP | NUMBER TYPE, NUMBER TYPE*": a star marks the primary number. */
    private static void contact(ContactsProvider contacts, String line) {
        String[] parts = line.split("\\|", -1);
        long id = contacts.addContact(parts[0].trim());
        for (String group : parts[1].split(","))
            if (!group.isBlank())
                contacts.addToGroup(id, group.trim());
        for (String number : parts[2].split(",")) {
            if (number.isBlank())
                continue;
            String[] numberType = number.trim().split(" ");
            String type = numberType[1].replace("*", "");
            contacts.addNumber(id, numberType[0], TYPES.indexOf(type) + 1, numberType[1].endsWith("*"));
        }
    }

    public static void installRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "speech.recognizer.Recognize";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    /** Starts the activity that the manifest's launcher intent names, as the home screen does. */
    public static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends MainActivity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(launched, launch).setup();
    }

    private void start() throws ClassNotFoundException {
        controller = launch();
        activity = controller.get();
    }

    private void answerPermissions(boolean allow) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("  asked for: " + (request == null ? "nothing" : String.join(", ", request.requestedPermissions)));
        if (allow && request != null)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    }

    /** Presses the speak button; the recognizer hands back the phrases between " | " (none for "say"). */
    private void say(String rest) {
        if (!activity.findViewById(R.id.speakButton).isEnabled()) {
            System.out.println("  the speak button is disabled");
            return;
        }
        List<String> phrases = new ArrayList<>();
        if (!rest.isEmpty())
            for (String phrase : rest.split("\\|"))
                phrases.add(phrase.replace("\"", "").trim());
        say(activity, phrases);
    }

    /** Taps the speak button and answers the recognizer's request with phrases; returns the request. */
    public static Intent say(Activity activity, List<String> phrases) {
        activity.findViewById(R.id.speakButton).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(phrases));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
        return asked;
    }

    /** Taps a row (from 0) of the open dialog's list, else of the main list. */
    public static void tap(Activity activity, int position) {
        ListView list = shownList(activity);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private void press(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = openDialog();
        View button = dialog != null ? dialog.findViewById(id) : null;
        (button != null ? button : activity.findViewById(id)).performClick();
    }

    /** Presses the menu button, then lists the items of the menu that the activity makes. */
    private void menu() {
        menu = menu(activity);
        for (int i = 0; i < menu.size(); i++)
            System.out.println("  menu item " + activity.getResources().getResourceEntryName(menu.getItem(i).getItemId())
                    + ": " + menu.getItem(i).getTitle());
    }

    /** Presses the menu button and returns the menu that the activity's onCreateOptionsMenu fills. */
    public static Menu menu(Activity activity) {
        activity.findViewById(R.id.imageButton_MainActivity_Menu).performClick();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Selects a menu item by its title or its id's name, as the window does on a tap. */
    private void choose(String item) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (item.equals(menuItem.getTitle().toString())
                    || item.equals(activity.getResources().getResourceEntryName(menuItem.getItemId())))
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem);
        }
    }

    /** A Bluetooth headset's button: an ordered MEDIA_BUTTON broadcast carrying a key event. */
    public static void headset() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(press, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\"");
            EditText text = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
            if (text != null)
                System.out.println("  text field: \"" + text.getText() + "\"");
        }
        ListView list = shownList(activity);
        if (list != null) {
            List<String> rows = rows(list);
            for (int i = 0; i < rows.size(); i++)
                System.out.println("  " + (i + 1) + ". " + rows.get(i));
            if (rows.isEmpty())
                System.out.println("  (the list is empty)");
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            System.out.println("  toast: " + toastText(shown.get(toasts)));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("  started " + describe(started));
        if (activity.isFinishing())
            System.out.println("  the app has finished");
    }

    private static String toastText(Toast toast) {
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /** The action, data, type and extras of an intent, an intent inside it described the same way. */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null)
            text.append(' ').append(intent.getData());
        if (intent.getType() != null)
            text.append(' ').append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(", ").append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        return text.toString();
    }

    /** The dialog on screen, or null. */
    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The open dialog's list, else the activity's main list (null when a dialog shows none). */
    public static ListView shownList(Activity activity) {
        Dialog dialog = openDialog();
        return dialog != null ? (ListView) find(dialog.getWindow().getDecorView(), ListView.class)
                : (ListView) activity.findViewById(R.id.list);
    }

    /** Each row's texts joined by " | ", red ones marked, with [x] or [ ] in a list of check boxes. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            String row = String.join(" | ", texts);
            if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
                row = (list.isItemChecked(i) ? "[x] " : "[ ] ") + row;
            rows.add(row);
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText()
                    + (((TextView) view).getCurrentTextColor() == Color.RED ? " (red)" : ""));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static View find(View view, Class<? extends View> kind) {
        if (kind.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null)
                    return found;
            }
        return null;
    }
}
