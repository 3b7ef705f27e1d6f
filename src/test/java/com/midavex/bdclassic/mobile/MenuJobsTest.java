/*
 * Checks the main screen's options menu by clicking items by id and looking at what the app
 * starts, copies, sends or shows. Each test opens a ready screen through Host and fills the input
 * with read, so an output exists. It then inspects Robolectric's records: the started intents, the
 * clipboard, the shadow SmsManager and the latest toast. The SMS test also registers HostContacts
 * so the picked contact can be looked up.
 */
package com.midavex.bdclassic.mobile;

import static com.midavex.bdclassic.mobile.TranslateJobsTest.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts.People;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/** Jobs from ActTranslate's options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/** The host's contacts provider: people by id, each with a phone number and its reversed lookup key. */
	public static class HostContacts extends ContentProvider {
		/**
		 * Each row holds the id, name, number and number key, in the column order that query
		 * declares.
		 */
		private static final String[][] PEOPLE = {
				{"1", "Ann", "+4915112345", "54321151949+"}, {"2", "Bob", "+3461234567", "7654321643+"}};

		public boolean onCreate() { return true; }

		/**
		 * Ignores projection, selection and sort and keeps only rows whose id equals the URI's
		 * last segment. A URI ending in 2 gives the second person, and an unknown id gives an
		 * empty cursor, not null.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] {People._ID, People.NAME, People.NUMBER, People.NUMBER_KEY});
			for (String[] person : PEOPLE) {
				if (person[0].equals(uri.getLastPathSegment())) {
					c.addRow(person);
				}
			}
			return c;
		}

		/**
		 * The write operations do nothing, because the tests only read.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactShowsTheContactScreen() throws Exception {
		ActTranslate a = Host.open().get();
		shadowOf(a).clickMenuItem(ActTranslate.CONTACT_ID);
		// The menu only asks for the contact screen, so the test builds ActContact itself from
		// that intent.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		ActContact contact = Robolectric.buildActivity(ActContact.class, asked).setup().get();
		assertEquals(contact.getString(R.string.contact),
				((TextView) contact.findViewById(R.id.contact)).getText().toString());
	}

	@Test
	public void copyPutsTheTextOnTheClipboard() throws Exception {
		ActTranslate a = Host.open("en", "es").get();
		read(a, "hello world");
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);

		// The clipboard keeps only the latest copy, so each copy is checked before the next one.
		shadowOf(a).clickMenuItem(ActTranslate.IN_TO_CLIPBOARD_ID);
		assertEquals("hello world", clipboard.getText().toString());
		shadowOf(a).clickMenuItem(ActTranslate.OUT_TO_CLIPBOARD_ID);
		assertEquals("hola Mundo", clipboard.getText().toString());
		assertEquals(a.getString(R.string.clipboard_copied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsSendsTheTextToThePickedContact() throws Exception {
		// Registered under the authority that People.CONTENT_URI uses, so the app's lookup of the
		// picked URI reaches this provider.
		Robolectric.setupContentProvider(HostContacts.class, "contacts");
		ActTranslate a = Host.open("en", "es").get();
		read(a, "hello world");
		shadowOf(a).clickMenuItem(ActTranslate.OUT_TO_SMS_ID);
		// Answers the contact picker with the second person's URI, and the app then reads that
		// row's number as the destination.
		Intent pick = Host.answer(a, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(People.CONTENT_URI, 2)));

		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(People.CONTENT_URI, pick.getData());
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+3461234567", sms.getDestinationAddress());
		assertEquals("hola Mundo", sms.getText());
		// The toast joins the sent notice and the sent text with a newline.
		assertEquals(a.getString(R.string.sms_sent) + "\nhola Mundo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsWithoutAPickedContactSaysSo() throws Exception {
		ActTranslate a = Host.open().get();
		shadowOf(a).clickMenuItem(ActTranslate.IN_TO_SMS_ID);
		// The pick is cancelled with no data at all, and nothing may be sent.
		Host.answer(a, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.no_contact), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void searchesViewTheEncodedTextOnTheWeb() throws Exception {
		ActTranslate a = Host.open("en", "es").get();
		read(a, "hello world");

		// Spaces are sent as %20, not as plus signs.
		assertEquals("http://www.google.com/search?q=hello%20world&hl=en", search(a, ActTranslate.IN_TO_GOOGLE_ID));
		assertEquals("http://en.wikipedia.org/wiki/Special:Search?search=hola%20Mundo",
				search(a, ActTranslate.OUT_TO_WIKIPEDIA_ID));
		assertEquals("http://maps.google.com/maps?q=hola%20Mundo", search(a, ActTranslate.OUT_TO_MAPS_ID));
	}

	private static String search(ActTranslate a, int iMenuId) {
		shadowOf(a).clickMenuItem(iMenuId);
		// Searches start plain activities, not activities for a result, so they are popped from
		// the other queue.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}
}
