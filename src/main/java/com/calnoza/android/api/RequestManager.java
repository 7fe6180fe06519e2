/*
 * Builds and sends every request the app makes to its slip web service. Most public methods put
 * fields into a JSONObject, usually with the current user's id as RequesterID, and hand it to
 * post, which sends it as UTF-8 JSON through one shared AsyncHttpClient. Image and file uploads
 * take another path: a worker thread encodes the bytes and transferData posts them as multipart
 * data with a blocking client. The slip-publishing methods join the two paths through
 * publishAfterUpload, which sends the publish call only after the image upload succeeds. A
 * JSONException while building a body goes to the handler's onFailure, so the caller always hears
 * back.
 */
package com.calnoza.android.api;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.content.Time;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.IOUtil;
import com.calnoza.android.util.preferences.UserPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper: every member is static and all JSON calls share the one client below.
 */
public class RequestManager {

	/**
	 * Sent as the FeedType field by getThem; getThemFriends and getThemPopular pick one of these
	 * two values.
	 */
	public static final int THEM_FRIENDS = 1;
	public static final int THEM_POPULAR = 0;
	private static final String GET_FOLLOWING = "GetUserFollowing";
	private static final String GET_FOLLOWERS = "GetUserFollowers";
	private static final String FOLLOW_USER = "FollowUser";
	private static final String CREATE_GROUP = "CreateGroup";
	private static final String EDIT_GROUP = "EditGroup";
	private static final String GET_GROUP_INFO = "GetGroupInfo";
	private static final String REMOVE_USER_FROM_GROUP = "RemoveUserFromGroup";
	private static final String ADD_USERS_TO_GROUP = "AddUsersToGroup";
	private static final String UPDATE_NOTIFICATION_TOKEN = "UpdateNotificationToken";
	private static final String INVITE_ALL_CONTACTS = "InviteAllContacts";
	private static final String GET_RECENT_USERS = "GetRecentUsers";
	private static final String GET_USER_PHONE_LIST = "GetUserPhoneList";
	private static final String GET_CUTOUT_IMAGES = "GetCutoutImages";
	private static final String GET_YOU = "GetYou";
	private static final String EDIT_PROFILE = "EditProfile";
	private static final String GET_SLIPS_WITH_GROUP = "GetSlipsWithGroup";

	/**
	 * getAbsoluteUrl appends the method constants to this prefix, so each constant must match the
	 * service's method name exactly.
	 */
	public static final String BASE_URL = "https://service-host.example/slipqa105/Services/SlipService.svc/";
	public static final String GET_USER_SLIPS = "GetUserSlips";
	private static final String GET_USER_PROFILE = "GetProfile";
	private static final String GET_THEM = "GetThem";
	private static final String SHARE_TO_FACEBOOK = "ShareToFacebook";
	private static final String REACT_TO_SLIP = "ReactToSlip";
	private static final String GET_REACTIONS = "GetSlipReactors";
	private static final String SIGN_UP = "SignUpWithPhone";
	private static final String SEND_SMS_VERIFICATION = "SendSmsVerification";
	private static final String PUBLISH_SLIP = "PublishSlip";
	private static final String GET_SLIPS_WITH_USER = "getSlipsWithUser";
	private static final String IN_APP ="InApp";
	private static final String OUT_APP = "OutApp";

	/**
	 * One client shared by every JSON call; get and post change its underlying HttpClient
	 * parameters on each call.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Plain concatenation with no separator added: "GetThem" becomes the base URL ending in
	 * "SlipService.svc/GetThem", because BASE_URL already ends with a slash.
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		String absoluteUrl = getAbsoluteUrl(url);
		// Lets the shared client follow a redirect chain that returns to a URL it has already
		// visited. It is set before every request because the parameter lives on the shared
		// client.
		client.getHttpClient().getParams()
				.setParameter("http.protocol.allow-circular-redirects", true);
		client.get(absoluteUrl, params, responseHandler);
	}

	public static void post(String url, HttpEntity params,
			AsyncHttpResponseHandler responseHandler) {
		String absoluteUrl = getAbsoluteUrl(url);
		client.getHttpClient().getParams()
				.setParameter("http.protocol.allow-circular-redirects", true);
		// Uses the application context and sends the body with a JSON content type, which is what
		// every composeEntity body holds.
		client.post(CalnozaApplication.getContext(), absoluteUrl, params,
				"application/json", responseHandler);
	}

	/**
	 * Scales both axes by the same factor, newWidth / width, so the aspect ratio is kept. For
	 * example, a 1200x800 bitmap with newWidth 600 gives a factor of 0.5 and a 600x400 result.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		// Height uses the width's factor on purpose; a separate height factor would stretch the
		// image.
		float scaleHeight = scaleWidth;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
	}

	/**
	 * Encodes off the caller's thread and then uploads through transferData on that same worker
	 * thread. The handler's onSuccess or onFailure is therefore called from the worker thread, not
	 * the main thread.
	 */
	public static void sendBitmap(final String method, final String filename,
			final Bitmap bitmap, final AsyncHttpResponseHandler handler) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Always produces a 616x522 image whatever the source size, so a source with a
					// different aspect ratio is stretched to fit.
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
							616, 522, true);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// JPEG at quality 80 keeps the upload smaller than a lossless encoding would.
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
							stream);
					byte[] byte_arr = stream.toByteArray();
					transferData(method, filename, byte_arr, handler);
				} catch (final Exception e) {

					e.printStackTrace();
					// Covers encoding errors and everything transferData throws, including the
					// HttpResponseException for a bad status. An exception thrown inside
					// handler.onSuccess also lands here and is reported as a failure.
					handler.onFailure(e, "error");
				}
			}
		});
		thread.start();
	}

	/**
	 * Like sendBitmap, but it first crops the bitmap to a square through
	 * CalnozaImageLoader.getSquareBitmap and then encodes it as PNG.
	 */
	public static void sendSquareBitmap(final String method,
			final String filename, final Bitmap bitmap,
			final AsyncHttpResponseHandler handler) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					final ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Bitmap rBitmap = CalnozaImageLoader.getSquareBitmap(bitmap);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					rBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byte_arr = stream.toByteArray();
					transferData(method, filename, byte_arr, handler);
				} catch (final Exception e) {
					e.printStackTrace();
					handler.onFailure(e, "error");
				}
			}
		});
		thread.start();
	}

	/**
	 * Reads the whole file into memory before uploading. A read error is caught below and reported
	 * through onFailure.
	 */
	public static void uploadTextFile(final String method,
			final String filename, final File file,
			final AsyncHttpResponseHandler handler) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					final byte[] byte_arr = IOUtil.readFile(file);
					transferData(method, filename, byte_arr, handler);
				} catch (final Exception e) {
					e.printStackTrace();
					handler.onFailure(e, "error");
				}
			}
		});
		thread.start();
	}

	/**
	 * Blocking upload: call it only off the main thread, as the three upload helpers do. The bytes
	 * go in a multipart part named "data", and the target file name travels in the query string.
	 * The handler gets onSuccess with the full response body; any failure is thrown to the caller
	 * instead of being sent to the handler.
	 */
	public static void transferData(String method, String filename,
			byte[] byte_arr, AsyncHttpResponseHandler handler)
			throws IOException {
		// A new client for each upload, separate from the shared async client. Its connection
		// manager is shut down in the finally block.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost postRequest = new HttpPost(
					"http://service-host.example/slipqa105/Services/AndroidService.svc/"
							+ method + "?filename=" + filename);
			ByteArrayBody bab = new ByteArrayBody(byte_arr, "forest.jpg");
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("data", bab);
			postRequest.setEntity(reqEntity);
			// Runs synchronously; the response body is read fully before the status is checked.
			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String sResponse;
			StringBuilder s = new StringBuilder();
			// readLine drops line breaks, so a multi-line body comes back joined into one string.
			while ((sResponse = reader.readLine()) != null) {
				s = s.append(sResponse);
			}
			// Any 3xx, 4xx or 5xx status becomes an HttpResponseException that carries the body
			// text. onSuccess only sees 2xx and lower codes.
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), s.toString());
			}
			handler.onSuccess(s.toString());
		} finally {
			// Runs on both success and exception, so each upload releases its connections even
			// when execute or reading throws.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Turns the object into a UTF-8 JSON body. Every Java platform must support UTF-8, so the
	 * catch branch is not expected to run; if it did, the method would return null.
	 */
	private static StringEntity composeEntity(JSONObject object) {
		StringEntity params = null;
		try {
			params = new StringEntity(object.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Index pages through the user's slips. RequesterID is always the current user, while UserID
	 * is the profile being viewed.
	 */
	public static void getUserSlips(int id, int index,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("UserID", id);
			object.put("Index", index);

			RequestManager.post(GET_USER_SLIPS, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * Asks for the first page, index 0.
	 */
	public static void getUserSlips(int id, AsyncHttpResponseHandler handler) {
		getUserSlips(id, 0, handler);
	}

	/**
	 * Friends feed: FeedType THEM_FRIENDS (1), with the placeholder "NoIP" as RequesterIP.
	 */
	public static void getThemFriends(int index,
			AsyncHttpResponseHandler handler) {
		getThem(index, RequestManager.THEM_FRIENDS, "NoIP",
				handler);
	}

	/**
	 * Lets the caller pick the feed mode; the IP is always the placeholder "NoIP".
	 */
	public static void getThem(int index, int mode,
			AsyncHttpResponseHandler handler) {
		getThem(index, mode, "NoIP", handler);
	}
	
	public static void getThemPopular(int index, AsyncHttpResponseHandler handler) {
		getThem(index, THEM_POPULAR, "NoIP", handler);
	}

	/**
	 * The one place that builds the GetThem body; the three overloads above all route here.
	 */
	public static void getThem(int index, int mode, String RequesterIP,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("Index", index);
			object.put("FeedType", mode);
			object.put("RequesterIP", RequesterIP);
			RequestManager.post(GET_THEM, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
	}

	/**
	 * DoSendSlips asks the service to include the user's slips with the profile. The two-argument
	 * overload sends false.
	 */
	public static void getUserProfile(int id, boolean doSendSlips,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("UserID", id);
			object.put("DoSendSlips", doSendSlips);
			RequestManager.post(GET_USER_PROFILE, composeEntity(object),
					handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	public static void getUserProfile(int id, AsyncHttpResponseHandler handler) {
		getUserProfile(id, false, handler);
	}

	/**
	 * Only the pen name is sent. The two log lines run after the request has been queued, and each
	 * composeEntity call builds a fresh entity.
	 */
	public static void editUserProfile(String name,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("PenName", name);
			RequestManager.post(EDIT_PROFILE, composeEntity(object), handler);
			Log.d(CalnozaApplication.TAG, composeEntity(object).toString());
			Log.d(CalnozaApplication.TAG, object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");

		}

	}

	/**
	 * The body holds only RequesterID; the service works out which contacts to invite.
	 */
	public static void inviteAllContacts(AsyncHttpResponseHandler handler) {

		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			RequestManager.post(INVITE_ALL_CONTACTS, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");

		}

	}

	private static String generateUid() {
		return java.util.UUID.randomUUID().toString() + ".png";

	}

	/**
	 * Same body shape as getFollowers, sent to a different endpoint: UserID is whose list to
	 * fetch, and Index is the page.
	 */
	public static void getFollowing(int id, int index,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("UserID", id);
			object.put("Index", index);
			RequestManager.post(GET_FOLLOWING, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");

		}
	}

	public static void getFollowers(int id, int index,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("UserID", id);
			object.put("Index", index);
			RequestManager
					.post(GET_FOLLOWERS, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");

		}
	}

	/**
	 * One endpoint handles both directions: isUnfollow true removes the follow, false adds it.
	 */
	public static void followUser(int id, boolean isUnfollow,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("WhoToFollowUserID", id);
			object.put("IsUnfollow", isUnfollow);

			RequestManager.post(FOLLOW_USER, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
	}

	/**
	 * RequesterID comes from the userId argument here, not from the current user, and PageSize
	 * sets how many results the service returns per page.
	 */
	public static void getCutouts(int userId, String query, int index,
			int pageSize, AsyncHttpResponseHandler handler) {

		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", userId);
			object.put("Query", query);
			object.put("Index", index);
			object.put("PageSize", pageSize);
			RequestManager.post(GET_CUTOUT_IMAGES, composeEntity(object),
					handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * The body carries the current user's id and the page index.
	 */
	public static void getYou(int userId, int index,
			AsyncHttpResponseHandler handler) {

		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("Index", index);
			RequestManager.post(GET_YOU, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * Sends the slip id with the given Facebook token, and the service does the sharing.
	 */
	public static void shareOnFacebook(int id, String token,
			AsyncHttpResponseHandler handler) {

		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("SlipID", id);
			object.put("FacebookToken", token);
			Log.i("calnoza", "Sending FB request");
			RequestManager.post(SHARE_TO_FACEBOOK, composeEntity(object),
					handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * Publishes the slip once its image is on the server. The handler gets the publish answer, or
	 * the upload's failure, on the main thread, as loopj gives its answers.
	 */
	private static void publishAfterUpload(String uuid, Bitmap slip, final JSONObject object,
			final AsyncHttpResponseHandler handler) {
		// sendBitmap calls back on its worker thread, so both callbacks hop to the main looper
		// before the next step runs.
		final Handler main = new Handler(Looper.getMainLooper());
		// The upload uses the same uuid that the caller put in SlipImageUrl, so the publish call
		// refers to the file that was just stored.
		sendBitmap(UPLOAD_FILE, uuid, slip, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// The publish is sent only after the upload has succeeded, and from the main
				// thread, like every other post call.
				main.post(new Runnable() {
					public void run() {
						RequestManager.post(PUBLISH_SLIP, composeEntity(object), handler);
					}
				});
			}

			@Override
			public void onFailure(final Throwable error, final String content) {
				// An upload failure is passed straight to the caller's handler, and no publish
				// request is sent.
				main.post(new Runnable() {
					public void run() {
						handler.onFailure(error, content);
					}
				});
			}
		});
	}

	/**
	 * Publishes a slip with no recipients: YouUserIds is empty and Type is 100. The image is
	 * uploaded first under a fresh random name.
	 */
	public static void slipToThem(Bitmap slip, String text, boolean isFb,
			boolean isTw, AsyncHttpResponseHandler handler) {

		// A random UUID makes each upload's file name unique, so slips do not overwrite each other
		// on the server.
		String uuid = java.util.UUID.randomUUID().toString() + ".png";
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("AllText", text);
			object.put("IsFacebookShare", isFb);
			object.put("IsTwitterShare", isTw);
			object.put("SlipImageUrl", uuid);
			object.put("BackImageUrl", "");
			object.put("Type", 100);
			object.put("YouUserIds", new JSONArray());
			publishAfterUpload(uuid, slip, object, handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * Picks the recipient by id, or by phone number when id is -1. For example, id 42 sends
	 * YouUserIds [42]; id -1 with a number sends an empty array plus YouPhoneNumber.
	 */
	public static void slipToYOU(Bitmap slip, String text, int id,
			String number, boolean isFb, boolean isTw,
			AsyncHttpResponseHandler handler) {

		String uuid = java.util.UUID.randomUUID().toString() + ".png";
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("AllText", text);
			object.put("IsFacebookShare", isFb);
			object.put("IsTwitterShare", isTw);
			object.put("SlipImageUrl", uuid);
			object.put("BackImageUrl", "");
			object.put("Type", 200);
			// -1 is the marker for a recipient who is known only by phone number.
			if (id != -1) {
				object.put("YouUserIds", new JSONArray().put(id));
			} else {
				object.put("YouUserIds", new JSONArray());
				object.put("YouPhoneNumber", number);
			}
			Log.i("calnoza", object.toString());
			publishAfterUpload(uuid, slip, object, handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}
	
	/**
	 * Group slips never share to Facebook or Twitter; the group id goes in as the only YouUserIds
	 * entry, with Type 250.
	 */
	public static void slipToGroup(int id, Bitmap slip, String text, 			AsyncHttpResponseHandler handler) {

		String uuid = java.util.UUID.randomUUID().toString() + ".png";
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("AllText", text);
			object.put("IsFacebookShare", false);
			object.put("IsTwitterShare", false);
			object.put("SlipImageUrl", uuid);
			object.put("BackImageUrl", "");
			object.put("Type", 250);
			object.put("YouUserIds", new JSONArray().put(id));

			publishAfterUpload(uuid, slip, object, handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}
	/**
	 * A text-only slip: no image is uploaded, SlipImageUrl is empty, and the body goes straight to
	 * PublishSlip. Recipients use the same -1 rule as slipToYOU.
	 */
	public static void slipYouComment (String text,  int id,
			String number, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("AllText", text);
			object.put("IsFacebookShare", false);
			object.put("IsTwitterShare", false);
			object.put("BackImageUrl", "");
			object.put("SlipImageUrl", "");
			object.put("Type", 600);
			if (id != -1) {
				object.put("YouUserIds", new JSONArray().put(id));
			} else {
				object.put("YouUserIds", new JSONArray());
				object.put("YouPhoneNumber", number);
			}

			RequestManager.post(PUBLISH_SLIP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
	}
	/**
	 * Text-only group slip: the group id is the single YouUserIds entry, with Type 650 and no
	 * upload.
	 */
	public static void slipGroupComment(String text,  int id, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("AllText", text);
			object.put("IsFacebookShare", false);
			object.put("IsTwitterShare", false);
			object.put("BackImageUrl", "");
			object.put("SlipImageUrl", "");
			object.put("Type", 650);
			object.put("YouUserIds", new JSONArray().put(id));
			RequestManager.post(PUBLISH_SLIP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
	}
	
	
	/**
	 * Same flow as slipToThem with Type 300 and an empty recipient list.
	 */
	public static void slipToME(Bitmap slip, String text, boolean isFb,
			boolean isTw, AsyncHttpResponseHandler handler) {

		String uuid = java.util.UUID.randomUUID().toString() + ".png";
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("AllText", text);
			object.put("IsFacebookShare", isFb);
			object.put("IsTwitterShare", isTw);
			object.put("SlipImageUrl", uuid);
			object.put("BackImageUrl", "");
			object.put("Type", 300);
			object.put("YouUserIds", new JSONArray());
			publishAfterUpload(uuid, slip, object, handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * Pages through the users who reacted to the given slip.
	 */
	public static void getReactions(int id, int index,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("SlipID", id);
			object.put("Index", index);
			RequestManager.post(GET_REACTIONS, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}

	}

	/**
	 * ReactionID chooses the reaction. DoRemove true takes away an earlier reaction instead of
	 * adding one.
	 */
	public static void reactToSlip(int slipId, int reaction, boolean doRemove,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("SlipID", slipId);
			object.put("ReactionID", reaction);
			object.put("DoRemove", doRemove);
			RequestManager.post(REACT_TO_SLIP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
	}

	/**
	 * DoResetViews is always true, so every fetch of this conversation asks the service to reset
	 * its view state. Index pages through the results.
	 */
	public static void getSlipsWithUser(int index, int id, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("UserID", id);
			object.put("Index", index);
			object.put("DoResetViews", true);
			RequestManager.post(GET_SLIPS_WITH_USER, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}
	
	/**
	 * Same shape as getSlipsWithUser, but it sends GroupID instead of UserID.
	 */
	public static void getSlipsWithGroup(int index, int id, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("GroupID", id);
			object.put("Index", index);
			object.put("DoResetViews", true);
			RequestManager.post(GET_SLIPS_WITH_GROUP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	/**
	 * Sent before sign-up, so the body has no RequesterID, only the phone number and fixed
	 * placeholder fields.
	 */
	public static void sendVerificationCode(String phone,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("PhoneNumber", phone);
			object.put("RequesterIP", "NoIP");
			object.put("RequestGuid", "00000000-0000-0000-0000-000000000000");
			// With org.json, putting a null value removes the key, so LocalTime is left out of the
			// body rather than sent as null.
			object.put("LocalTime", null);
			RequestManager.post(SEND_SMS_VERIFICATION, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	/**
	 * Also sent without RequesterID because no account exists yet. time must not be null, since
	 * toJson is called on it directly.
	 */
	public static void signUpWithPhone(String phoneNumber, String name,
			String email, Time time, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("PhoneNumber", phoneNumber);
			object.put("Username", name);
			object.put("Email", email);
			object.put("PhotoFilename", "");
			object.put("LocalTime", time.toJson());
			RequestManager.post(SIGN_UP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}
	
	/**
	 * Upload method names that transferData adds to the upload service path.
	 */
	public static final String UPLOAD_FILE = "UploadFile";
	public static final String SLIPS = "http://service-host.example/SlipWS/Photos/Slips/";
	public static final String UPLOAD_PROFILE_FILE = "UploadProfileFile";
	/**
	 * The user id becomes the upload's file name. With a null photo nothing is sent and the
	 * handler is never called.
	 */
	public static void uploadProfilePhoto(int userID, Bitmap photo,
			AsyncHttpResponseHandler handler) {
		if (photo != null) {
			sendSquareBitmap(UPLOAD_PROFILE_FILE, String.valueOf(userID), photo, handler);
		}
		
	}

	/**
	 * Page index and page size are both chosen by the caller, and RequesterIP uses the same "NoIP"
	 * placeholder as getThem.
	 */
	public static void getRecent(int pageIndex, int pageSize,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("Index", pageIndex);
			object.put("PageSize", pageSize);
			object.put("RequesterIP", "NoIP");
			RequestManager.post(GET_RECENT_USERS, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	/**
	 * Pages through the phone list the service keeps for the current user.
	 */
	public static void getUserPhoneList(int index,
			AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("Index", index);
			RequestManager.post(GET_USER_PHONE_LIST, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	/**
	 * new JSONArray(phones) copies the list's strings into a JSON array, so an empty list sends
	 * [].
	 */
	public static void createNewGroup(Bitmap picture, String name,
			ArrayList<String> phones, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("GroupName", name);
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("ListOfNumbers", new JSONArray(phones));
			RequestManager.post(CREATE_GROUP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}
	
	/**
	 * Renames the group given by id.
	 */
	public static void editGroup(int id, String name, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("GroupName", name);
			object.put("GroupID", id);
			RequestManager.post(EDIT_GROUP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
	}
	
	/**
	 * DoReturnUsers true asks for the member list along with the group details.
	 */
	public static void getGroupInfo(int id, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("GroupID", id);
			object.put("DoReturnUsers", true);
			RequestManager.post(GET_GROUP_INFO, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
		
	}

	/**
	 * The body holds only the requester and the group id.
	 */
	public static void removeUserFromGroup(int id, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("GroupID", id);
			RequestManager.post(REMOVE_USER_FROM_GROUP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	/**
	 * New members are given by phone number, in the same ListOfNumbers form that createNewGroup
	 * uses.
	 */
	public static void addUserToGroup(ArrayList<String> phones, int groupId,  AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("GroupID", groupId);
			object.put("ListOfNumbers", new JSONArray(phones));
			RequestManager.post(ADD_USERS_TO_GROUP, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	/**
	 * Registers regid as the user's notification token, with the fixed UserPlatform value 101.
	 */
	public static void updateNotificationToken(String regid, AsyncHttpResponseHandler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("NotificationToken", regid);
			object.put("UserPlatform", 101);
			RequestManager.post(UPDATE_NOTIFICATION_TOKEN, composeEntity(object), handler);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onFailure(e, "JSON Exception");
		}
		
	}

	
	/**
	 * Fire-and-forget: the default handler ignores the answer, and a JSONException is only logged.
	 * The country code comes from the stored user preferences.
	 */
	public static void inApp() {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("Version", CalnozaApplication.APP_VERSION);
			object.put("Country", UserPreferences.getInstance(CalnozaApplication.getContext()).getCode());
			object.put("LocalTime", Time.getCurrentTime().toJson());
			RequestManager.post(IN_APP, composeEntity(object), new AsyncHttpResponseHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Same body as inApp, sent to the OutApp endpoint, with the answer likewise ignored.
	 */
	public static void outApp() {
		JSONObject object = new JSONObject();
		try {
			object.put("RequesterID", CalnozaApplication.getCurrentUser().getId());
			object.put("Version", CalnozaApplication.APP_VERSION);
			object.put("Country", UserPreferences.getInstance(CalnozaApplication.getContext()).getCode());
			object.put("LocalTime", Time.getCurrentTime().toJson());
			RequestManager.post(OUT_APP, composeEntity(object), new AsyncHttpResponseHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
