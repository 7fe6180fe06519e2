/*
 * Stand-in for the phone's contacts, which the host (Robolectric) lacks; not a real contacts
 * provider. The start and the tests register it with
 * Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY).
 * It answers, from an in-memory list, the three queries util/ContactManager makes: the contacts
 * (all columns), one contact's phones (selection Phone.CONTACT_ID + " = ?") and a photo data row
 * by id (projection Contacts.Photo.PHOTO). Set the list with setContacts or load(csv file).
 */
package com.calnoza.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactsStubProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int DATA_ID = 3;

    private static final String[] CONTACT_COLUMNS = {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.HAS_PHONE_NUMBER};
    private static final String[] PHONE_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.NUMBER};
    private static final String[] DATA_COLUMNS = {ContactsContract.Data._ID, Contacts.Photo.PHOTO};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
    }

    /** Rows of name, phone, phone...; contact i has _ID i + 1. */
    private static volatile List<String[]> contacts = Collections.emptyList();
    /** Photo bytes by contact index; the photo's data row id is the contact's _ID. */
    private static volatile List<byte[]> photos = Collections.emptyList();

    public static void setContacts(List<String[]> rows) {
        setContacts(rows, null);
    }

    /**
     * photos may be null, shorter than rows or hold nulls: those contacts have no photo
     * (PHOTO_ID 0).
     */
    public static void setContacts(List<String[]> rows, List<byte[]> photoBytes) {
        photos = photoBytes == null ? Collections.<byte[]>emptyList() : new ArrayList<byte[]>(photoBytes);
        contacts = new ArrayList<String[]>(rows);
    }

    /**
     * Reads one contact a line: name,phone[,phone...]. Blank lines and lines starting with # are
     * skipped.
     */
    public static void load(File csv) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csv), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(",");
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                }
                rows.add(parts);
            }
        } finally {
            reader.close();
        }
        setContacts(rows);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Rows always come back in list order here, since sortOrder is ignored, and for the phones
     * query the selection text is never parsed: only selectionArgs[0] is taken as the contact id,
     * whereas the Android contacts provider applies both the sort order and the selection as SQL.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String[]> rows = contacts;
        List<Object[]> result = new ArrayList<Object[]>();
        String[] columns;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                columns = CONTACT_COLUMNS;
                for (int i = 0; i < rows.size(); i++) {
                    result.add(new Object[] {i + 1, rows.get(i)[0], photo(i) != null ? i + 1 : 0,
                            rows.get(i).length > 1 ? 1 : 0});
                }
                break;
            case PHONES:
                columns = PHONE_COLUMNS;
                // ContactManager asks for one contact's phones: Phone.CONTACT_ID + " = ?".
                String contactId = selection != null && selectionArgs != null ? selectionArgs[0] : null;
                for (int i = 0; i < rows.size(); i++) {
                    if (contactId != null && !contactId.equals(String.valueOf(i + 1))) {
                        continue;
                    }
                    for (int p = 1; p < rows.get(i).length; p++) {
                        result.add(new Object[] {(i + 1) * 100 + p, i + 1, rows.get(i)[p]});
                    }
                }
                break;
            case DATA_ID:
                columns = DATA_COLUMNS;
                int index = (int) Long.parseLong(uri.getLastPathSegment()) - 1;
                if (index >= 0 && index < rows.size() && photo(index) != null) {
                    result.add(new Object[] {index + 1, photo(index)});
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }

        if (projection == null) {
            projection = columns;
        }
        List<String> known = Arrays.asList(columns);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] values : result) {
            Object[] out = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                int at = known.indexOf(projection[c]);
                out[c] = at < 0 ? null : values[at];
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    private static byte[] photo(int index) {
        List<byte[]> list = photos;
        return index < list.size() ? list.get(index) : null;
    }

    /**
     * Gives null for every uri in this stub, unlike the Android contacts provider, which returns
     * the MIME type of the uri, such as Contacts.CONTENT_TYPE for the contacts list.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert, delete and update always throw in this stub, while the Android contacts provider
     * accepts these writes from callers that hold the write-contacts permission.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only contacts stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only contacts stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only contacts stand-in");
    }
}
