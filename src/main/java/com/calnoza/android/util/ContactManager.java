/*
 * Reads the device contacts into a static map keyed by normalized phone number, and fetches the
 * app's registered phone numbers from the server. Each of a contact's numbers maps to the same
 * User. The list builders read both static collections directly, so getContacts must have run
 * first. They drop recent or filtered users and repeats by pen name, flag in-app users on the
 * shared User objects, and sort the result.
 */
package com.calnoza.android.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.PhoneListResponse;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ContactManager {

	/**
	 * A contact with several numbers appears under each of them as the same User object.
	 */
	private static HashMap<String, User> contacts;
	/**
	 * Filled asynchronously by loadAppPhoneList.
	 */
	private static HashSet<String> inAppPhoneUsers;
	/**
	 * Holds the result of the first complete getPhoneContactsInRows run, which is returned
	 * unchanged afterwards.
	 */
	private static ArrayList<UserSlipRow> slipRowUsers = null;
	
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
        ContactsContract.Contacts.Photo.PHOTO
	};
	
	private static final String[] PHOTO_ID_PROJECTION = new String[] {
        ContactsContract.Contacts.PHOTO_ID
	};
	
	public static HashMap<String, User> getContacts() {

		// Runs on every call, even after the map is built, and replaces the in-app set with an
		// empty one until the server responds.
		loadAppPhoneList();

		if (contacts == null) {

			contacts = new HashMap<String, User>();
			ContentResolver cr = CalnozaApplication.getContext().getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

			// Contacts without a phone number are skipped; each remaining contact needs one extra
			// phone query.
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				int imageId = cur.getInt(cur.getColumnIndex(PHOTO_ID_PROJECTION[0]));
				
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[]{id}, null);

					User user = null;

					// The first phone row creates the User with id -1 and the contact's photo id.
					if (pCur.moveToNext()) {
						final String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						user = new User(-1, name);
						user.setImageId(imageId);
						String normalizedPhone = normalizePhoneNumber(phoneNo);
						user.setPhoneNumber(normalizedPhone);
						contacts.put(normalizedPhone, user);
					}
					
					// cnt counts phone rows: the second, third and fourth are stored on the User,
					// and any later ones only become map keys.
					int cnt = 1;
					String normalizedPhone;
					
					while (pCur.moveToNext()) {
						
						cnt++;
						
						String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						normalizedPhone = normalizePhoneNumber(phoneNo);

						
						if(cnt == 2) {
							user.setPhoneNumber2(normalizedPhone);
						} else if (cnt == 3) {
							user.setPhoneNumber3(normalizedPhone);
						} else if (cnt == 4) {
							user.setPhoneNumber4(normalizedPhone);
						}
						
						// Because every number maps to the same User, values() returns that User
						// once per number.
						contacts.put(normalizedPhone, user);
					}
					
					pCur.close();
				}
			}
			
			cur.close();
		}

		return contacts;
	}
	
	/**
	 * Strips dashes, spaces and parentheses. If the result starts with neither '+' nor '00', its
	 * first character is replaced by the stored user code. A remaining leading '00' becomes '+',
	 * so '0044 20' gives '+4420'.
	 */
	public static String normalizePhoneNumberWithoutCountryRules(String phoneNumber) {
		
		String phoneNumberToClear = phoneNumber.replaceAll("-", "");
		phoneNumberToClear = phoneNumberToClear.replaceAll(" ", "");
		phoneNumberToClear = phoneNumberToClear.replaceAll("[(]", "");
		phoneNumberToClear = phoneNumberToClear.replaceAll("[)]", "");
		
		if (!phoneNumberToClear.startsWith("+") && !phoneNumberToClear.startsWith("00")) {
			UserPreferences userPrefs = UserPreferences.getInstance(CalnozaApplication.getContext());

			phoneNumberToClear = userPrefs.getCode() + phoneNumberToClear.substring(1);
		} 
		
		if(!phoneNumberToClear.startsWith("+")) {
			phoneNumberToClear = "+" + phoneNumberToClear.replaceFirst("^00", "");
			}

		return phoneNumberToClear;
	}

	private static String normalizePhoneNumber(String phoneNumberToClear) {
		// Uses the stored user code, with any '+' removed, as the country code.
		return normalizePhoneNumber(UserPreferences.getInstance(CalnozaApplication.getInstance()).getCode().replace("+", ""), phoneNumberToClear);
	}

	/**
	 * Keeps only digits and restores a leading '+'; such numbers return unchanged, so '+1 (555)
	 * 010-2000' gives '+15550102000'. Otherwise an exit-code prefix becomes '+', a trunk-code
	 * prefix becomes '+' plus the country code, and any other number gets '+' and the country code
	 * prepended.
	 */
	public static String normalizePhoneNumber(String userCountryCode, String phoneNumberToClear) {

		boolean startWithPlus = phoneNumberToClear.startsWith("+");

		phoneNumberToClear = phoneNumberToClear.replaceAll("[^\\d]", "");
		if (startWithPlus) {
			phoneNumberToClear = "+" + phoneNumberToClear;
		}
		
		if (!phoneNumberToClear.startsWith("+")) {

			CountryCodeInfo countryInformation;

			if (CountryCodeInfo.CountriesInfo().containsKey(userCountryCode)) {
				countryInformation = CountryCodeInfo.CountriesInfo().get(userCountryCode);
			} else {
				// Fall back to the dialing rules of code "1", keeping the user's country code
				countryInformation = CountryCodeInfo.CountriesInfo().get("1");
			}

			for (String exitCode : countryInformation.ExitCodes) {
				// Blank entries, stored as null or a single space, never match; the first matching
				// exit code wins.
				if (exitCode == null || exitCode.equals(" ")) {
					continue;
				}

				if (phoneNumberToClear.startsWith(exitCode)) {
					phoneNumberToClear = "+" + phoneNumberToClear.substring(exitCode.length());
					return phoneNumberToClear;
				}
			}

			if (countryInformation.TrunkCode != null && !countryInformation.TrunkCode.equals(" ")) {
				if (phoneNumberToClear.startsWith(countryInformation.TrunkCode)) {
					phoneNumberToClear = "+" + userCountryCode + phoneNumberToClear.substring(countryInformation.TrunkCode.length());
					return phoneNumberToClear;
				}
			}

			if (!phoneNumberToClear.startsWith("+")) {
				phoneNumberToClear = "+" + userCountryCode + phoneNumberToClear;
			}
		}

		return phoneNumberToClear;
	}
	
	/**
	 * Reads the photo blob from the contacts data row with this id and decodes it. Returns null
	 * when the row is missing or has no photo; the finally block closes the cursor even if
	 * decoding throws.
	 */
	private static Bitmap fetchThumbnail(int thumbnailId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId);
		Cursor cursor = CalnozaApplication.getContext().getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION, null,
		        null, null);
		try {
		    Bitmap thumbnail = null;
		    if (cursor.moveToFirst()) {
		        final byte[] thumbnailBytes = cursor.getBlob(0);
		        if (thumbnailBytes != null) {
		            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
		        }
		    }
		    return thumbnail;
		} finally {
		    cursor.close();
		}
	}
	
	public static User getUser(String phoneNum) {	
		// The key must be in the '+' form produced by normalizePhoneNumber.
		return (contacts != null ? contacts : getContacts()).get(phoneNum);
	}
	
	public static Bitmap getImage(User user) {
		
		
		if (user != null) {
			final Bitmap image = fetchThumbnail(user.getImageId());
			if (image != null) {
				// Device photos get the same round style as images from the loader.
				return  CalnozaImageLoader.getRoundedBitmap(image);
			}
			
		}
		return null;

	}
	
	public static Collection<User> getPhoneContacts() {
		
		Collection<User> userList;
		try {
			// Returns the live view of the shared map; if a ConcurrentModificationException is
			// thrown, an empty set is returned instead.
			userList = getContacts().values();
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			userList = new HashSet<User>();
		}	
		return userList;
	}

	public static void loadAppPhoneList() {
		
		// The set is replaced before the request starts, so lookups find no in-app users until
		// onSuccess adds the server's phones.
		inAppPhoneUsers = new HashSet<String>();
		RequestManager.getUserPhoneList(0, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				
				PhoneListResponse inAppPhoneListResponse = new Gson().fromJson(content, PhoneListResponse.class);
				
				if (inAppPhoneListResponse.getPhones().size() > 0) {
					inAppPhoneUsers.addAll(inAppPhoneListResponse.getPhones());
				}
			}
		});
	}

	/**
	 * Once cached, the argument is ignored. Otherwise recent users' pen names are excluded, each
	 * pen name is kept once, and the rows are sorted.
	 */
	public static List<UserSlipRow> getPhoneContactsInRows(List<UserSlipRow> recentUsers) {
		
		if (slipRowUsers != null) {
			return slipRowUsers;
		}
		
		HashSet<String> names = new HashSet<String>();
		
		for (UserSlipRow recentUser : recentUsers) {
			names.add(recentUser.getPenName());
		}
		
		ArrayList<UserSlipRow> rows = new ArrayList<UserSlipRow>();
		
		try {
			// Reads the contacts map directly, so getContacts must have built it first.
			for (String key: contacts.keySet()) {
				User user = contacts.get(key);
				if (!names.contains(user.getPenName())) {
					boolean applied = inAppPhoneUsers.contains(user.getPhoneNumber());
					if (applied) {
						user.setInApp(true);
					}
					rows.add(new UserSlipRow(user));
					names.add(user.getPenName());
				}
			}
			slipRowUsers = rows;
		} catch (ConcurrentModificationException e) {
			// After a concurrent modification, the rows gathered so far are sorted and returned
			// but not cached.
			try {
				e.printStackTrace();
				Crashlytics.log(e.toString());
				for (String key: contacts.keySet()) {
					Crashlytics.log(contacts.get(key).getPhoneNumber());
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				Crashlytics.log(e2.toString());
			}

		}
		
		Collections.sort(rows, new SlipRowUsersComparator());
		
		return rows;
	}
	
	/**
	 * Filters the same way as getPhoneContactsInRows but never caches; a null filteredUsers
	 * excludes nothing.
	 */
	public static ArrayList<User> getInvitationContacts(List<User> filteredUsers) {
		
		ArrayList<User> invitationUsers = new ArrayList<User>();
		
		HashSet<String> names = new HashSet<String>();
		if (filteredUsers != null) {
			for (User filteredUser : filteredUsers) {
				names.add(filteredUser.getPenName());
			}			
		}

		try {
			for (String key: contacts.keySet()) {
				User user = contacts.get(key);
				
				if (!names.contains(user.getPenName())) {
					boolean applied = inAppPhoneUsers.contains(user.getPhoneNumber());
					if (applied) {
						user.setInApp(true);
					}
					invitationUsers.add(user);
					names.add(user.getPenName());
				}
			}
		} catch (ConcurrentModificationException e) {
			// Logs the failure and every contact's number; the users gathered so far are still
			// sorted and returned.
			try {
				e.printStackTrace();
				Crashlytics.log(e.toString());
				for (String key: contacts.keySet()) {
					Crashlytics.log(contacts.get(key).getPhoneNumber());
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				Crashlytics.log(e2.toString());
			}

		}
		
		Collections.sort(invitationUsers, new InviteUsersComparator());
		
		return invitationUsers;
	}
	
	

	
}
