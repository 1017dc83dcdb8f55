/*
 * Lets the user speak a contact's name in Hebrew and then call that contact. A tap on the speak
 * button starts the platform speech recognizer, and onActivityResult stores its candidate phrases
 * in matches. getContacts then keeps each contact whose name tokens equal a heard word, or whose
 * name fits a learned alias from MatchAliasWord, and a final "not found" row is appended. Picking
 * a contact runs getPhones, which either calls the only number or opens the phone-choice dialog;
 * the last row opens a dialog that saves heard phrases as aliases for a typed word. Dialogs are
 * driven by numeric ids through onCreateDialog and onPrepareDialog, and each step rebuilds shared
 * list fields that the next step reads.
 */
package elija.android.hebrew.voice.call;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity {

	/**
	 * Permissions checked at startup; every one not yet granted is requested together in a single
	 * runtime request.
	 */
	private static final String[] REQUIRED_PERMISSION_LIST = new String[] {
			Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
			Manifest.permission.DISABLE_KEYGUARD };

	private static final int REQUEST_PERMISSION_CODE = 12345;
	/**
	 * Filled only by checkAndRequestPermissions, which appends to it on each call.
	 */
	private List<String> missingPermission = new ArrayList<String>();
	private AtomicBoolean isRegistrationInProgress = new AtomicBoolean(false);
	public class Contact {

		private String contactName;

		public String getContactName() {
			return contactName;
		}

		public void setContactName(String contactName) {
			this.contactName = contactName;
		}

	}

	/**
	 * Returning true makes the inflated menu visible; the menu button in onCreate opens the same
	 * menu through openOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Help, alias table and about map to dialog ids 11, 4 and 1, which onPrepareDialog fills
		// in; share builds a text chooser instead of a dialog.
		switch (id) {

		case R.id.menu_icontext_help:
			showDialog(11);
			break;
		case R.id.menu_icontext_alias_words:
			showDialog(4);
			break;

		case R.id.menu_icontext_share_app:
			// Any exception while building or starting the chooser is caught and ignored, and the
			// method still returns true.
			try {
				Uri uri = Uri.parse("http://play.google.com/store/apps/details?id="
						+ getApplicationContext().getPackageName());

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, "Send to ..."));
			} catch (Exception e) {
			}
			break;

		case R.id.menu_icontext_about:
			showDialog(1);
			break;

		default:
			break;
		}

		return true;
	}

	private void checkAndRequestPermissions() {
		for (String permission : REQUIRED_PERMISSION_LIST) {
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					permission);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				missingPermission.add(permission);
			}
		}
		// Runtime requests are made only on API 23 and above; below that, permissions are granted
		// at install time.
		if (!missingPermission.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ActivityCompat
					.requestPermissions(
							this,
							missingPermission
									.toArray(new String[missingPermission.size()]),
							REQUEST_PERMISSION_CODE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeping the screen on and disabling the keyguard lets the activity be used without
		// unlocking. onDestroy reverses both, so lock must be created here before it can be
		// re-enabled there.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
		lock.disableKeyguard();

		// The no-title feature has to be requested before setContentView, so the layout is set
		// only after it.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// hide app title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_recog);

		checkAndRequestPermissions();

		manualMenuButton = (ImageButton) findViewById(R.id.imageButton_MainActivity_Menu);
		manualMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		ImageButton speakButton = (ImageButton) findViewById(R.id.speakButton);
		wordsList = (ListView) findViewById(R.id.list);

		// Disable button if no speech recognition activity is present
		pm = getPackageManager();
		// An empty result means no installed activity handles speech recognition, so the speak
		// button is disabled and a toast is shown.
		activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

		if (activities.size() == 0) {
			speakButton.setEnabled(false);
			Toast.makeText(this, "במכשיר לא קיימת מערכת לזיהוי קולי", Toast.LENGTH_LONG)
					.show();
		}

		// Starts with empty lists so the list view has an adapter before any speech. The
		// two-argument adapter renders phone-style rows, but with no items, no row is drawn.
		contacts = new ArrayList<String>();
		contactsGroups = new ArrayList<String>();
		wordsList.setAdapter(new IconicAdapter(contacts.toArray(),
				contactsGroups.toArray()));
		wordsList.setOnItemClickListener(new MainListClick());

		// Sets the static context first, then loads the alias lists that getContacts and the alias
		// dialogs read.
		MatchAliasWord.context = this;
		MatchAliasWord.loadListsFromFile();

	}

	@Override
	public void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lock.reenableKeyguard();
		super.onDestroy();
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();

		if (dialog != null) {

		}
	}

	/**
	 * Handles taps on the main result list, whose last row is always the "not found" entry added
	 * in onActivityResult.
	 */
	private class MainListClick implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
			// The last row opens the alias dialog. It resets matches_alias_word to one false flag
			// per heard phrase, so indexes line up with the dialog's rows.
			if(position==contacts.size()-1)
			{
				matches_alias_word.clear();
				for(int i=0;i<matches.size();i++)
					matches_alias_word.add(false);
				
				showDialog(3);
			}
			else
		{
			// For any other row, getPhones fills phoneNumbers for the chosen name. More than one
			// number opens chooser dialog 0; otherwise the first number is called directly.
			selectedContact = contacts.get(position);
			getPhones();
			if (phoneNumbers.size() > 1)
				MainActivity.this.showDialog(0);
			else
				callPhoneNumber(phoneNumbers.get(0));

		}
	}
	}

	/**
	 * Runs on every showDialog call, not only the first, so each dialog's layout, listeners and
	 * rows are rebuilt from the current fields each time it opens.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {

		// Alias-learning dialog: lists the heard phrases as checkable rows. Save marks the checked
		// ones in matches_alias_word and passes them with the typed word to MatchAliasWord.
		case 3:
			dialog.setContentView(R.layout.what_did_i_hear);
			dialog.setTitle("המילים ששמעתי");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button buttonWordsCancel = (Button) dialog
					.findViewById(R.id.cancelButtonWords);
			buttonWordsCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.this.dismissDialog(3);
				}
			});

			final EditText editTextWord = (EditText) dialog
					.findViewById(R.id.editTextWords);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					MainActivity.this.dismissDialog(3);
				}
			});
			final ListView dialogList_Words = (ListView) dialog.findViewById(R.id.listWords);
			Button buttonSave_Words = (Button)dialog.findViewById(R.id.saveButtonWords);
			buttonSave_Words.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A blank or whitespace-only word shows a toast and leaves the dialog open;
					// only a non-blank word leads to saving and closing.
					if(editTextWord.getText().toString().trim().length()>0)
					{
						int counter=0;
						// matches_alias_word has one entry per phrase in matches, so index i is
						// both the list row and the phrase it flags.
						for(int i=0;i<matches_alias_word.size();i++)
						{
							if(dialogList_Words.isItemChecked(i))
							{
								matches_alias_word.set(i, true);
								counter++;
							}
							
						}
						
						if(counter>0)
						{
							MatchAliasWord.updateAliasToFile(matches,matches_alias_word, editTextWord.getText().toString());
							if (MatchAliasWord.saveListsToFile())
								Toast.makeText(MainActivity.this, "מילים נשמרו", Toast.LENGTH_LONG).show();						
							else
								Toast.makeText(MainActivity.this, "שמירת המילים נכשלה", Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(MainActivity.this, "לא נבחרו מילים", Toast.LENGTH_LONG).show();
							
						
						MainActivity.this.dismissDialog(3);
					}
					else
						if(editTextWord.getText().toString().trim().length()==0)
							Toast.makeText(MainActivity.this, "מילת מקור לא קיימת", Toast.LENGTH_LONG).show();
				}
			});
			dialogList_Words.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			dialogList_Words.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice,matches.toArray(new String[matches.size()])));
			
			
			// Preselects at most the first three phrases. With five phrases, rows 0 to 2 are
			// checked; with two phrases, both are.
			int counter = Math.min(dialogList_Words.getCount(), 3);
			for(int i=0;i<counter;i++)
			{
				dialogList_Words.setItemChecked(i, true);
			}
			
			
			break;
			
		// Alias table dialog: shows each learned pair as a checkable row, and Delete removes the
		// checked pairs, then saves.
		case 4:
			dialog.setContentView(R.layout.alias_words_layout);
			dialog.setTitle("מילים נרדפות");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button buttonAliasWordsCancel = (Button) dialog
					.findViewById(R.id.button_alias_table_cancel);
			buttonAliasWordsCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.this.dismissDialog(4);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					MainActivity.this.dismissDialog(4);
				}
			});
			final ListView aliasList_View = (ListView) dialog.findViewById(R.id.listView_alias_table);
			Button buttonDelete = (Button)dialog.findViewById(R.id.button_alias_table_delete);

			buttonDelete.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int counter=0;
					// Walks backwards so removing index i does not shift rows not yet visited.
					// With rows 1 and 3 of five checked, 3 goes first and 1 still points at the
					// right pair. Both lists lose the same index, so they stay parallel.
					for(int i=MatchAliasWord.contactListWord.size()-1;i>-1;i--)
					{
						if(aliasList_View.isItemChecked(i))
						{
							MatchAliasWord.contactListWord.remove(i);
							MatchAliasWord.voiceRecognitionMatch.remove(i);
							counter++;
						}
						
					}
					
					if(counter>0)
					{
						if (MatchAliasWord.saveListsToFile())
							Toast.makeText(MainActivity.this, "מילים נשמרו", Toast.LENGTH_LONG).show();						
						else
							Toast.makeText(MainActivity.this, "שמירת המילים נכשלה", Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(MainActivity.this, "לא נבחרו מילים", Toast.LENGTH_LONG).show();
						
					
					MainActivity.this.dismissDialog(4);
				}
			});

			// Row i shows contactListWord[i] and voiceRecognitionMatch[i], so a checked row index
			// is the same index removed from both lists.
			String[] aliasRows = new String[MatchAliasWord.contactListWord.size()];
			for(int i=0;i<aliasRows.length;i++)
			{
				aliasRows[i] = MatchAliasWord.contactListWord.get(i)+" = "+ MatchAliasWord.voiceRecognitionMatch.get(i);
			}
			aliasList_View.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			aliasList_View.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice,aliasRows));

			
			
			break;
			
		// Phone chooser dialog titled with the selected contact. Its adapter uses phone rows whose
		// items are phoneNumbers and whose sub-items are phoneTypes.
		case 0:
			dialog.setContentView(R.layout.phones_layout);
			dialog.setTitle(selectedContact);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button buttonCancel = (Button) dialog
					.findViewById(R.id.cancelButton);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(MainActivity.this, "בוטל",
							Toast.LENGTH_LONG).show();
					MainActivity.this.dismissDialog(0);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					Toast.makeText(MainActivity.this, "בוטל",
							Toast.LENGTH_LONG).show();
					MainActivity.this.dismissDialog(0);
				}
			});
			ListView dialogList = (ListView) dialog.findViewById(R.id.listPhones);
			dialogList.setAdapter(new IconicAdapter(this, phoneNumbers
					.toArray(), phoneTypes.toArray()));
			dialogList.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					// The item at the position comes from the phoneNumbers array, so its string is
					// the number to dial.
					callPhoneNumber(parent.getItemAtPosition(position)
							.toString());
					MainActivity.this.dismissDialog(0);
				}
			});

			break;
		case 1:

			dialog.setContentView(R.layout.about_layout);
			dialog.setTitle("אודות");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button buttonCloseAboutDialog = (Button) dialog
					.findViewById(R.id.about_button_close);
			buttonCloseAboutDialog.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					MainActivity.this.dismissDialog(1);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					MainActivity.this.dismissDialog(1);
				}
			});

			Button buttonRateApp = (Button) dialog
					.findViewById(R.id.button_rate_app);
			buttonRateApp.setOnClickListener(new OnClickListener() {

				// Opens the store page through a market URI; a failure to start it is ignored, and
				// the dialog closes in both cases.
				public void onClick(View v) {
					try {
						String packageName = getApplicationContext()
								.getPackageName();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + packageName));
						startActivity(intent);
					} catch (Exception e) {
					}
					MainActivity.this.dismissDialog(1);
				}
			});
			break;
		// Shown from onActivityResult when recognition returned no usable text.
		case 10:

			dialog.setContentView(R.layout.no_voice_recognition_layout);
			dialog.setTitle("אין זיהוי קולי");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button buttonCloseNoVoice = (Button) dialog
					.findViewById(R.id.button_Close_no_voice);
			buttonCloseNoVoice.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					MainActivity.this.dismissDialog(10);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					MainActivity.this.dismissDialog(10);
				}
			});
			break;
		case 11:

			dialog.setContentView(R.layout.help_layout);
			dialog.setTitle("עזרה");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button buttonCloseHelp = (Button) dialog
					.findViewById(R.id.button_Close_Help);
			buttonCloseHelp.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					MainActivity.this.dismissDialog(11);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					MainActivity.this.dismissDialog(11);
				}
			});
			break;
		}
	}

	/**
	 * Called only the first time each id is shown; it returns a bare Dialog whose content is set
	 * in onPrepareDialog. Ids not listed return null.
	 */
	protected Dialog onCreateDialog(int id) {
		dialog = null;

		switch (id) {
		case 0:
			dialog = new Dialog(this);
			break;

		case 1:
			dialog = new Dialog(this);
			break;

		case 3:
			dialog = new Dialog(this);
			break;
		case 4:
			dialog = new Dialog(this);
			break;
		
		case 10:
			dialog = new Dialog(this);
			break;

		case 11:
			dialog = new Dialog(this);
			break;
		}
		return dialog;

	}

	// Activity button handler user tap speak button
	public void speakButtonClicked(View v) {
		startVoiceRecognitionActivity();
	}

	// Handle voice recognition Intent
	private void startVoiceRecognitionActivity() {
		// Create an intent with ACTION_RECOGNIZE_SPEECH action
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// Specify model
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// Silence length after which the input is considered complete
		intent.putExtra(
				RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
				4000L);

		// Sets and ISO language code for input
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "iw_IL");

		// Uses a prompt in Speech pop up
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "דבר לאט וברור");

		// Ask for partial results
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

		// VR_REQUEST identifies this request when the result returns in onActivityResult.
		startActivityForResult(intent, VR_REQUEST);
	}

	// Implement to deal with result from Voice recognition intent
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// user has finished spoke, process the recognized speech
		// capture in array list
		if (requestCode == VR_REQUEST && resultCode == RESULT_OK) {
			// EXTRA_RESULTS holds the recognizer's candidate transcriptions, which getContacts and
			// the alias dialog read later.
			matches = returnedIntent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// An empty list or a single empty string opens dialog 10 and stops. Two or more
			// phrases always continue, even if some are empty.
			if (matches.size() < 2)// string isn't right, dispaly massage!!!
			{
				if (matches.size() == 1) {
					if (matches.get(0).compareTo("") == 0) {
						showDialog(10);
						return;
					}
				} else if (matches.size() == 0) {
					showDialog(10);
					return;
				}

			}

			// READ_CONTACTS can be denied at startup. Without it, only a toast is shown and the
			// contact list is left untouched.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "לא קיימת הרשאה לקריאת אנשי קשר", Toast.LENGTH_LONG).show();
				return;
			}

			// getContacts replaces contacts and contactsGroups with new lists built from the
			// current matches.
			getContacts();
			if (contacts.size() == 0)
				Toast.makeText(
						this,
						"לא קיבלת את התוצאה הרצויה?\nלחץ לא מצאתי ולמד את האפליקציה",
						Toast.LENGTH_LONG).show();

			// The "not found" row is always appended last, even after matches. The click handler
			// and the adapter's red text both detect it by position, and the empty group string
			// keeps both arrays the same length.
			contacts.add("לא מצאתי");
			contactsGroups.add("");
			// The "CONTACTS" argument switches the adapter to contact-row rendering with group
			// names.
			wordsList.setAdapter(new IconicAdapter(contacts.toArray(),
					contactsGroups.toArray(), "CONTACTS"));
		}

		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	/**
	 * ACTION_CALL places the call directly rather than opening the dialer. The permission is
	 * checked before starting, and finish closes this activity once the call has started.
	 */
	private void callPhoneNumber(String phoneNumber) {

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNumber));

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						
			Toast.makeText(this, "לא קיימת הרשאה להוצאת שיחות", Toast.LENGTH_LONG).show();
			return;
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Reads every phone row on the device and keeps those whose display name exactly equals
	 * selectedContact, so contacts sharing that name are merged. Each number gets a type label,
	 * and the number first marked primary is swapped to the top.
	 */
	private void getPhones() {
		phones = getContentResolver().query(
				Phone.CONTENT_URI,
				null,
				null, null, null);

		phoneNumbers = new ArrayList<String>();
		phoneTypes = new ArrayList<String>();
		ArrayList<Boolean> isPrimary = new ArrayList<Boolean>();
		while (phones.moveToNext()) {
			String name = phones.getString(phones
					.getColumnIndex(Phone.DISPLAY_NAME));
			if (name.compareTo(selectedContact) == 0) {
				String phoneNumber = phones.getString(phones
						.getColumnIndex(Phone.NUMBER));
				// A number already collected is skipped, so a number stored twice appears once.
				// isPrimary, phoneNumbers and phoneTypes are appended together and stay
				// index-aligned.
				if (phoneNumbers.indexOf(phoneNumber) == -1) {
					if (phones.getInt(phones.getColumnIndex(Phone.IS_PRIMARY)) != 0)
						isPrimary.add(true);
					else
						isPrimary.add(false);
					phoneNumbers.add(phoneNumber);
					int phoneType = phones.getInt(phones
							.getColumnIndex(Phone.TYPE));

					// Types not listed here fall to the default label.
					switch (phoneType) {
					case Phone.TYPE_HOME:
						phoneTypes.add("בית");
						break;
					case Phone.TYPE_WORK:
						phoneTypes.add("עבודה");
						break;
					case Phone.TYPE_MOBILE:
						phoneTypes.add("נייד");
						break;
					case Phone.TYPE_WORK_MOBILE:
						phoneTypes.add("נייד בעבודה");
						break;
					case Phone.TYPE_ASSISTANT:
						phoneTypes.add("עוזר");
						break;
					case Phone.TYPE_CAR:
						phoneTypes.add("רכב");
						break;
					case Phone.TYPE_COMPANY_MAIN:
						phoneTypes.add("חברה");
						break;
					default:
						phoneTypes.add("אחר");
					}
				}
			}
		}
		phones.close();

		// Move the first primary number to the top of the list
		for (int i = 0; i < isPrimary.size(); i++) {
			// Swaps rather than shifts: numbers A, B, C with only C primary become C, B, A, and
			// phoneTypes is swapped the same way.
			if (isPrimary.get(i) && i != 0) {
				String topNumber = phoneNumbers.get(0);
				String topType = phoneTypes.get(0);
				phoneNumbers.set(0, phoneNumbers.get(i));
				phoneTypes.set(0, phoneTypes.get(i));
				phoneNumbers.set(i, topNumber);
				phoneTypes.set(i, topType);
				break;
			}
		}
	}

	/**
	 * Renders two parallel arrays: items is the main text and sub_items the second line. isContact
	 * chooses between contact rows and phone rows.
	 */
	class IconicAdapter extends ArrayAdapter {
		Object[] items, sub_items;
		boolean isContact = false;

		/**
		 * Used by the phone chooser; isContact stays false, so rows show a number and its type.
		 */
		public IconicAdapter(MainActivity activity, Object[] items,
				Object[] sub_items) {
			super(MainActivity.this, R.layout.new_row_phones, items);

			this.items = items;
			this.sub_items = sub_items;

		}

		/**
		 * Used for the initial empty list in onCreate; isContact stays false.
		 */
		IconicAdapter(Object[] items, Object[] sub_items) {
			super(MainActivity.this, R.layout.new_row_contact, items);
			this.items = items;
			this.sub_items = sub_items;
		}

		/**
		 * Only the exact string "CONTACTS" sets isContact; any other value gives phone rows.
		 */
		public IconicAdapter(Object[] items, Object[] sub_items,
				String contact_visual_type) {
			super(MainActivity.this, R.layout.new_row_contact, items);
			if (contact_visual_type.compareTo("CONTACTS") == 0)
				isContact = true;

			this.items = items;
			this.sub_items = sub_items;

		}

		/**
		 * Reuses convertView when the list supplies one and inflates a row only when it is null.
		 * The text colour is set on every call, so a recycled row does not keep the red of the
		 * last element.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isContact) {
				if (convertView == null)// View set to null
					convertView = getLayoutInflater().inflate(
							R.layout.new_row_contact, parent, false);

				TextView contactGroups = (TextView) convertView
						.findViewById(R.id.textView_ContactGroups);

				contactGroups.setText(sub_items[position].toString());

				TextView contact = (TextView) convertView
						.findViewById(R.id.textView_ContactName);
				contact.setText(items[position].toString());

				if (items.length - 1 == position)// last Element
					contact.setTextColor(Color.RED);
				else
					contact.setTextColor(Color.BLACK);

			} else {
				if (convertView == null)// View set to null
					convertView = getLayoutInflater().inflate(
							R.layout.new_row_phones, parent, false);
				TextView phones = (TextView) convertView
						.findViewById(R.id.textView_Phone);
				phones.setText(items[position].toString());
				TextView phoneTypes = (TextView) convertView
						.findViewById(R.id.textView_PhoneType);
				phoneTypes.setText(sub_items[position].toString());

			}
			return (convertView);
		}
	}

	/**
	 * Queries contacts that have a phone number, sorted by name. For each one, it tests the heard
	 * phrases in order: direct word match first, then learned aliases. isFind makes each contact
	 * be added at most once.
	 */
	private void getContacts() {
		String[] projection = new String[] { Contacts.DISPLAY_NAME,
				Contacts.HAS_PHONE_NUMBER, Contacts._ID };
		// filter
		String selection = Contacts.HAS_PHONE_NUMBER + "=?";
		// filter values
		String[] selectionArgs = new String[] { String.valueOf(1) };
		// sort order
		String sortOrder = Contacts.DISPLAY_NAME;
		cursor = getContentResolver().query(Contacts.CONTENT_URI, projection,
				selection, selectionArgs, sortOrder);
		contacts = new ArrayList<String>();
		contactsGroups = new ArrayList<String>();

		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			boolean isFind = false;

			for (int i = 0; i < matches.size(); i++) {

				// A phrase splits on single spaces, while a name splits on runs of whitespace,
				// commas, hyphens, dots and parentheses. A name "X-Y (Z)" gives tokens X, Y and Z,
				// so a phrase "Y now" matches on Y.
				String[] word = matches.get(i).trim().split(" ");

				for (int j = 0; j < word.length; j++) {
					String[] sub_contact = name.trim().split("[\\s,-.()]+");

					for (int k = 0; k < sub_contact.length; k++) {

						if (sub_contact[k].trim().compareTo(word[j].trim()) == 0) {
							contacts.add(name);
							contactsGroups.add(getContactGroups(contactId));
							isFind = true;
							break;
						}
					}
					if (isFind)
						break;

				}
				if (isFind)
					break;
				// Match through the learned alias words
				if (!isFind) {

					// Alias matching needs the whole trimmed phrase to equal a stored
					// voiceRecognitionMatch entry. Then either the whole name or one name token
					// must equal the paired contactListWord entry.
					for (int j = 0; j < MatchAliasWord.contactListWord.size(); j++) {
						if (matches.get(i).trim().compareTo(MatchAliasWord.voiceRecognitionMatch.get(j)) == 0) {

							if (name.trim().compareTo(MatchAliasWord.contactListWord.get(j)) == 0) {

								contacts.add(name);
								contactsGroups.add(getContactGroups(contactId));
								isFind = true;
								break;
							} else {
								// Match names
								String[] sub_contact = name.trim().split(
										"[\\s,-.()]+");

								for (int k = 0; k < sub_contact.length; k++) {

									if (sub_contact[k].trim().compareTo(
											MatchAliasWord.contactListWord
													.get(j)) == 0) {

										contacts.add(name);
										contactsGroups
												.add(getContactGroups(contactId));
										isFind = true;
										break;
									}
								}
								if (isFind) {
									break;
								}

							}

							if (isFind) {
								break;
							}
						}
						if (isFind) {
							break;
						}
					}

				}

				if (isFind)
					break;

			}
		}

		cursor.close();

	}

	/**
	 * Looks up the contact's group-membership rows in the Data table, then fetches each group's
	 * title. Titles are de-duplicated and joined with ", ", for example two groups giving "T1,
	 * T2"; a contact with no groups gets an empty string.
	 */
	private String getContactGroups(String contactId) {
		ContentResolver cr = getContentResolver();

		Uri lookup_uri = ContactsContract.Data.CONTENT_URI;
		String[] projection_groups_id = { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID };
		// The contact id is bound through the ? argument, while the MIME type is written into the
		// clause as a quoted literal.
		String where = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID
				+ " = ? AND "
				+ ContactsContract.Data.MIMETYPE
				+ "=='"
				+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
		Cursor groupsCursor = cr.query(
				lookup_uri,
				projection_groups_id,
				where,
				new String[] { contactId },
				null);

		String presentGroups = "";
		ArrayList<String> group_names = new ArrayList<String>();

		while (groupsCursor.moveToNext()) {
			final String groupRowID = groupsCursor
					.getString(groupsCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));

			// Looks up a single group by its row id; the loop below reads only its first row.
			Cursor gCursor = getContentResolver().query(
					ContactsContract.Groups.CONTENT_URI,
					new String[] {
							ContactsContract.Groups.TITLE,
							ContactsContract.Groups._ID },
					ContactsContract.Groups._ID + "=?",
					new String[] { groupRowID },
					ContactsContract.Groups.TITLE);

			while (gCursor.moveToNext()) {
				String groupTitle = gCursor.getString(gCursor
						.getColumnIndex(ContactsContract.Groups.TITLE));

				if (group_names.indexOf(groupTitle) == -1)
					group_names.add(groupTitle);
				break;
			}
			gCursor.close();
		}
		groupsCursor.close();
		for (int i = 0; i < group_names.size(); i++) {
			if (presentGroups.length() == 0)
				presentGroups = group_names.get(i);
			else
				presentGroups += ", " + group_names.get(i);
		}
		return presentGroups;
	}

	/**
	 * Stores the language preference and the supported-language list from an ordered broadcast's
	 * result extras. getResultExtras(true) returns an empty bundle rather than null when none were
	 * set, so the containsKey checks can always run.
	 */
	public class LanguageDetailsChecker extends BroadcastReceiver {

		private List<String> supportedLanguages;

		private String languagePreference;

		public void onReceive(Context context, Intent intent) {
			Bundle results = getResultExtras(true);

			if (results
					.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
				languagePreference = results
						.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
			}

			if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
				supportedLanguages = results
						.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
			}
		}
	}

	AudioManager audioManager;
	/**
	 * Holds the dialog most recently built by onCreateDialog.
	 */
	Dialog dialog;
	/**
	 * Set by onActivityResult and read by getContacts and the alias dialog.
	 */
	ArrayList<String> matches;
	/**
	 * One flag per entry in matches, marking which phrases the alias dialog will save.
	 */
	ArrayList<Boolean> matches_alias_word = new ArrayList<Boolean>();
	/**
	 * contacts and contactsGroups are parallel: entry i is a name and its joined group titles.
	 */
	ArrayList<String> contacts;
	ArrayList<String> contactsGroups;
	/**
	 * phoneNumbers and phoneTypes are parallel and rebuilt by each getPhones call.
	 */
	ArrayList<String> phoneNumbers;
	ArrayList<String> phoneTypes;
	/**
	 * Set by a list tap and read by getPhones for name matching and by dialog 0 as its title.
	 */
	String selectedContact;
	PackageManager pm;
	List<ResolveInfo> activities;
	Cursor cursor, phones;
	ImageButton manualMenuButton;
	KeyguardManager keyguardManager ;
	KeyguardLock lock ;
	BluetoothAdapter bluetooth;

	/**
	 * Request code that onActivityResult checks before reading speech results.
	 */
	private static final int VR_REQUEST = 1234;
	private ListView wordsList;
	private static final int REQUEST_ENABLE_BT = 5678;
}
