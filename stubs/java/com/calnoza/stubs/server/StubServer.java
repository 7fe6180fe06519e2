/*
 * Stand-in for the app's server, which is not to be had: a small working server written from the
 * contract RequestManager and the response classes imply. It keeps all state in memory (users by
 * phone, follows, slips and comments with their uploaded images, reactions, groups, read marks) and
 * does the work of every endpoint the app names, on the JDK's com.sun.net.httpserver with gson.
 * It listens on 127.0.0.1:80 and, with TLS, on 127.0.0.1:443; stubs/hosts points service-host.example
 * and slips-qa.example there. The API answers only over TLS, with the key the build makes in
 * target/stub-tls.p12, which the tests' JVM trusts (pom.xml).
 * Files are served by path whatever the Host header. Cutout images are the PNG files in
 * stubs/cutouts, read relative to the working directory.
 * Public groups are the server's own (no endpoint makes one): each name in stubs/public-groups.txt
 * (one a line, # comments) is made a public group with no members at reset, ids 200000, 200001...
 * in file order; people join one through AddUsersToGroup.
 */
package com.calnoza.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final String API = "/slipqa105/Services/SlipService.svc/";
	private static final String UPLOAD = "/slipqa105/Services/AndroidService.svc/";
	private static final String PHOTOS = "/SlipWS/Photos/";
	private static final String CUTOUTS = "/SlipWS/Cutouts/";
	private static final String PAGES = "/SlipWS/Slip/";
	private static final String HOST = "http://service-host.example";
	private static final File CUTOUT_DIR = new File("stubs/cutouts");
	private static final File PUBLIC_GROUPS = new File("stubs/public-groups.txt");
	private static final File KEYS = new File("target/stub-tls.p12");
	private static final char[] KEYS_PASSWORD = "stubtls".toCharArray();
	private static final int PAGE = 10;

	private static final Gson GSON = new Gson();
	private static final Random RANDOM = new Random();
	private static final Object LOCK = new Object();
	private static HttpServer server;

	private static class U {
		int id;
		String penName = "", email = "", phone = "", token = "";
		boolean active, inApp;
		Set<Integer> follows = new LinkedHashSet<Integer>();
	}

	private static class G {
		int id;
		long stamp;
		boolean open;
		String name = "";
		List<Integer> members = new ArrayList<Integer>();
	}

	private static class S {
		int id, type, from, toUser, toGroup;
		long stamp;
		String text = "", image = "";
		Calendar time = Calendar.getInstance();
		Set<Integer> readBy = new HashSet<Integer>();
		Map<Integer, Integer> reactions = new LinkedHashMap<Integer, Integer>();
		Set<Integer> facebookShares = new HashSet<Integer>();
	}

	private static final Map<Integer, U> users = new LinkedHashMap<Integer, U>();
	private static final Map<Integer, G> groups = new LinkedHashMap<Integer, G>();
	private static final Map<Integer, S> slips = new LinkedHashMap<Integer, S>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The verification code sent to each phone; asking again sends the same code. */
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static int nextUser, nextGroup, nextSlip;
	private static long clock;

	static {
		reset();
	}

	/** Starts the server once per JVM; its threads are daemons, so the JVM can still exit. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			final HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(KEYS)) {
				keys.load(in, KEYS_PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, KEYS_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			tls.setHttpsConfigurator(new HttpsConfigurator(context));
			for (HttpServer one : new HttpServer[] { s, tls }) {
				one.createContext("/", StubServer::handle);
				one.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
			}
			// The dispatcher threads take the daemon flag of the thread that starts them.
			Thread starter = new Thread(() -> {
				s.start();
				tls.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (IOException | GeneralSecurityException | InterruptedException e) {
			throw new IllegalStateException("Cannot start the server stand-in on 127.0.0.1:80 and 443", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Server stand-in listening on 127.0.0.1:80 and 443");
		new CountDownLatch(1).await();
	}

	/** Forgets all users, groups, slips and uploads. */
	public static void reset() {
		synchronized (LOCK) {
			users.clear();
			groups.clear();
			slips.clear();
			files.clear();
			codes.clear();
			nextUser = 1;
			nextGroup = 100000;
			nextSlip = 1;
			clock = 0;
			try {
				for (String name : PUBLIC_GROUPS.isFile() ? Files.readAllLines(PUBLIC_GROUPS.toPath()) : new ArrayList<String>()) {
					if (!name.trim().isEmpty() && !name.startsWith("#")) {
						G g = new G();
						g.id = 200000 + groups.size();
						g.open = true;
						g.name = name.trim();
						groups.put(g.id, g);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(API) && ex instanceof HttpsExchange) {
				JsonObject in = GSON.fromJson(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
				Map<String, Object> out;
				synchronized (LOCK) {
					out = api(path.substring(API.length()), in == null ? new JsonObject() : in);
				}
				send(ex, out == null ? 404 : 200, "application/json; charset=utf-8",
						GSON.toJson(out == null ? error("Unknown endpoint") : out));
			} else if (path.startsWith(UPLOAD)) {
				String url = upload(path.substring(UPLOAD.length()), ex);
				send(ex, 200, "application/xml; charset=utf-8",
						"<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">" + url + "</string>");
			} else if (path.startsWith(PHOTOS)) {
				byte[] data;
				synchronized (LOCK) {
					data = files.get(path.substring(PHOTOS.length()));
				}
				sendImage(ex, data);
			} else if (path.startsWith(CUTOUTS)) {
				File f = new File(CUTOUT_DIR, new File(path.substring(CUTOUTS.length())).getName());
				sendImage(ex, f.isFile() ? Files.readAllBytes(f.toPath()) : null);
			} else if (path.startsWith(PAGES)) {
				String page;
				synchronized (LOCK) {
					page = slipPage(slip(Integer.parseInt(path.substring(PAGES.length()))));
				}
				send(ex, 200, "text/html; charset=utf-8", page);
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "application/json; charset=utf-8", GSON.toJson(error(e.getMessage())));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", GSON.toJson(error(String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	private static Map<String, Object> api(String name, JsonObject in) {
		int me = num(in, "RequesterID");
		U req = users.get(me);
		Map<String, Object> out = map("Result", 100, "Errors", new ArrayList<String>());
		switch (name) {
		case "SendSmsVerification": {
			U u = byPhone(str(in, "PhoneNumber"), false);
			out.put("UserID", u != null && u.active ? u.id : -1);
			out.put("VerificationCode", codes.computeIfAbsent(str(in, "PhoneNumber"), p -> String.valueOf(1000 + RANDOM.nextInt(9000))));
			return out;
		}
		case "SignUpWithPhone": {
			if (str(in, "PhoneNumber").isEmpty())
				throw new IllegalArgumentException("PhoneNumber is required");
			U u = byPhone(str(in, "PhoneNumber"), true);
			u.active = true;
			u.penName = str(in, "Username");
			u.email = str(in, "Email");
			out.put("Profile", user(u, u.id));
			out.put("UserID", u.id);
			return out;
		}
		case "GetProfile": {
			U u = user(num(in, "UserID"));
			Map<String, Object> profile = user(u, me);
			if (u.id != me)
				profile.put("PhoneNumber", "");
			out.put("Profile", profile);
			out.put("Slips", bool(in, "DoSendSlips") ? slips(userSlips(u.id, me), me) : new ArrayList<Object>());
			return out;
		}
		case "EditProfile":
			user(me).penName = str(in, "PenName");
			return out;
		case "FollowUser": {
			U u = user(num(in, "WhoToFollowUserID"));
			if (bool(in, "IsUnfollow"))
				user(me).follows.remove(u.id);
			else if (u.id != me)
				user(me).follows.add(u.id);
			return out;
		}
		case "GetUserFollowing":
		case "GetUserFollowers": {
			int id = num(in, "UserID");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (U u : users.values()) {
				boolean following = name.equals("GetUserFollowing");
				if (following ? users.containsKey(id) && users.get(id).follows.contains(u.id) : u.follows.contains(id))
					list.add(user(u, me));
			}
			out.put("Users", page(list, num(in, "Index"), PAGE));
			return out;
		}
		case "PublishSlip":
			return publish(in, user(me), out);
		case "ShareToFacebook":
			slip(num(in, "SlipID")).facebookShares.add(user(me).id);
			return out;
		case "ReactToSlip": {
			S s = slip(num(in, "SlipID"));
			int reaction = num(in, "ReactionID");
			user(me);
			if (reaction == 0 || bool(in, "DoRemove"))
				s.reactions.remove(me);
			else if (reaction >= 100 && reaction <= 102)
				s.reactions.put(me, reaction);
			else
				throw new IllegalArgumentException("Unknown ReactionID " + reaction);
			return out;
		}
		case "GetSlipReactors": {
			String[] words = { "Smiled", "Inspired", "Touched" };
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map.Entry<Integer, Integer> e : slip(num(in, "SlipID")).reactions.entrySet()) {
				list.add(map("User", user(users.get(e.getKey()), me), "Text", words[e.getValue() - 100],
						"ReactionID", e.getValue()));
			}
			out.put("Reactions", page(list, num(in, "Index"), PAGE));
			return out;
		}
		case "GetThem": {
			List<S> list = new ArrayList<S>();
			for (S s : newestFirst(slips.values()))
				if (s.type == 100 && (num(in, "FeedType") != 1 || req != null && req.follows.contains(s.from)))
					list.add(s);
			if (num(in, "FeedType") != 1)
				Collections.sort(list, (a, b) -> b.reactions.size() - a.reactions.size());
			out.put("Slips", slips(page(list, num(in, "Index"), PAGE), me));
			return out;
		}
		case "GetUserSlips":
			out.put("Slips", slips(page(userSlips(num(in, "UserID"), me), num(in, "Index"), PAGE), me));
			return out;
		case "GetYou":
			out.put("UserSlipRows", page(rows(me), num(in, "Index"), PAGE));
			return out;
		case "GetRecentUsers":
			out.put("RecentUsers", page(rows(me), num(in, "Index"), num(in, "PageSize") > 0 ? num(in, "PageSize") : PAGE));
			return out;
		case "getSlipsWithUser":
		case "GetSlipsWithGroup": {
			boolean withUser = name.equals("getSlipsWithUser");
			List<S> list = withUser ? conversation(me, num(in, "UserID")) : conversation(group(num(in, "GroupID")));
			if (bool(in, "DoResetViews"))
				for (S s : list)
					s.readBy.add(me);
			int end = list.size() - num(in, "Index") * PAGE;
			List<S> page = num(in, "Index") < 0 || end <= 0 ? new ArrayList<S>() : list.subList(Math.max(0, end - PAGE), end);
			out.put(withUser ? "SlipsWithUser" : "SlipsWithGroup", slips(page, me));
			return out;
		}
		case "CreateGroup": {
			G g = new G();
			g.members.add(user(me).id);
			g.id = nextGroup++;
			g.stamp = ++clock;
			g.name = str(in, "GroupName");
			addMembers(g, in.getAsJsonArray("ListOfNumbers"));
			groups.put(g.id, g);
			out.put("NewGroup", group(g, me));
			return out;
		}
		case "AddUsersToGroup":
			addMembers(group(num(in, "GroupID")), in.getAsJsonArray("ListOfNumbers"));
			return out;
		case "RemoveUserFromGroup":
			group(num(in, "GroupID")).members.remove(Integer.valueOf(me));
			return out;
		case "EditGroup":
			group(num(in, "GroupID")).name = str(in, "GroupName");
			return out;
		case "GetGroupInfo":
			out.put("Group", group(group(num(in, "GroupID")), me));
			return out;
		case "GetUserPhoneList": {
			List<String> phones = new ArrayList<String>();
			for (U u : users.values())
				if (u.active && !u.phone.isEmpty())
					phones.add(u.phone);
			out.put("Phones", num(in, "Index") == 0 ? phones : new ArrayList<String>());
			return out;
		}
		case "GetCutoutImages":
			out.put("ImageUrls", cutouts(str(in, "Query"), num(in, "Index"), num(in, "PageSize") > 0 ? num(in, "PageSize") : 30));
			return out;
		case "UpdateNotificationToken":
			if (req != null)
				req.token = str(in, "NotificationToken");
			return out;
		case "InApp":
		case "OutApp":
			if (req != null)
				req.inApp = name.equals("InApp");
			return out;
		case "InviteAllContacts":
			return out;
		default:
			return null;
		}
	}

	private static Map<String, Object> publish(JsonObject in, U from, Map<String, Object> out) {
		S s = new S();
		s.type = num(in, "Type");
		s.from = from.id;
		s.text = str(in, "AllText");
		s.image = str(in, "SlipImageUrl");
		JsonArray ids = in.getAsJsonArray("YouUserIds");
		int target = ids != null && ids.size() > 0 ? ids.get(0).getAsInt() : -1;
		if (s.type == 200 || s.type == 600) {
			U to = users.containsKey(target) || str(in, "YouPhoneNumber").isEmpty() ? user(target)
					: byPhone(str(in, "YouPhoneNumber"), true);
			s.toUser = to.id;
		} else if (s.type == 250 || s.type == 650) {
			s.toGroup = group(target).id;
		} else if (s.type != 100 && s.type != 300) {
			throw new IllegalArgumentException("Unknown Type " + s.type);
		}
		s.id = nextSlip++;
		s.stamp = ++clock;
		s.readBy.add(from.id);
		slips.put(s.id, s);
		out.put("NewSlip", slip(s, from.id));
		out.put("WebviewUrl", HOST + PAGES + s.id);
		return out;
	}

	private static String upload(String method, HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String filename = query != null && query.startsWith("filename=") ? query.substring(9) : "";
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (filename.isEmpty() || filename.contains("/") || type == null || !type.contains("boundary="))
			throw new IllegalArgumentException("A filename and a multipart body are required");
		String key;
		if (method.equals("UploadFile"))
			key = "Slips/" + filename;
		else if (method.equals("UploadProfileFile"))
			key = "Profiles/" + filename + ".png";
		else
			throw new IllegalArgumentException("Unknown upload method " + method);
		byte[] body = read(ex.getRequestBody());
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		int at = indexOf(body, "name=\"data\"".getBytes(StandardCharsets.ISO_8859_1), 0);
		int start = at < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
		int end = start < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + 4);
		if (end < 0)
			throw new IllegalArgumentException("No part named data");
		synchronized (LOCK) {
			files.put(key, Arrays.copyOfRange(body, start + 4, end));
		}
		return HOST + PHOTOS + key;
	}

	private static List<Map<String, Object>> cutouts(String query, int index, int pageSize) {
		String[] names = CUTOUT_DIR.list();
		List<String> words = new ArrayList<String>();
		for (String w : query.toLowerCase().split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				words.add(w);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (names == null)
			return list;
		Arrays.sort(names);
		for (String file : names) {
			String name = file.replaceFirst("\\.png$", "");
			boolean match = words.isEmpty();
			for (String w : words)
				match |= name.startsWith(w) || w.startsWith(name);
			if (!file.endsWith(".png") || !match)
				continue;
			ByteBuffer header = ByteBuffer.allocate(24);
			try {
				header.put(Files.readAllBytes(new File(CUTOUT_DIR, file).toPath()), 0, 24);
			} catch (IOException e) {
				continue;
			}
			String url = HOST + CUTOUTS + file;
			list.add(map("Author", "", "BigImageUrl", url, "Height", header.getInt(20), "SmallImageUrl", url,
					"Width", header.getInt(16)));
		}
		return page(list, index, pageSize);
	}

	/** Conversation rows of a user: partners and groups, the latest activity first. */
	private static List<Map<String, Object>> rows(int me) {
		final Map<Map<String, Object>, Long> stamps = new IdentityHashMap<Map<String, Object>, Long>();
		Set<Integer> partners = new LinkedHashSet<Integer>();
		for (S s : slips.values())
			if (s.toUser != 0 && (s.from == me || s.toUser == me))
				partners.add(s.from == me ? s.toUser : s.from);
		for (int partner : partners)
			row(stamps, map("User", user(users.get(partner), me)), conversation(me, partner), me, 0);
		for (G g : groups.values())
			if (g.members.contains(me))
				row(stamps, map("Group", group(g, me)), conversation(g), me, g.stamp);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(stamps.keySet());
		Collections.sort(list, (a, b) -> Long.compare(stamps.get(b), stamps.get(a)));
		return list;
	}

	private static void row(Map<Map<String, Object>, Long> stamps, Map<String, Object> row, List<S> list, int me, long stamp) {
		int unread = 0;
		for (S s : list)
			if (!s.readBy.contains(me))
				unread++;
		S last = list.isEmpty() ? null : list.get(list.size() - 1);
		row.put("LastSlipTime", time(last == null ? Calendar.getInstance() : last.time));
		row.put("NewSlipsAmount", unread);
		row.put("TotalSlipsAmount", String.valueOf(list.size()));
		stamps.put(row, last == null ? stamp : last.stamp);
	}

	/** Slips and comments between two users, oldest first. */
	private static List<S> conversation(int me, int partner) {
		List<S> list = new ArrayList<S>();
		for (S s : slips.values())
			if (s.toUser != 0 && (s.from == me && s.toUser == partner || s.from == partner && s.toUser == me))
				list.add(s);
		return list;
	}

	private static List<S> conversation(G g) {
		List<S> list = new ArrayList<S>();
		for (S s : slips.values())
			if (s.toGroup == g.id)
				list.add(s);
		return list;
	}

	/** A user's own slips, newest first: public ones, and the private ones to themselves. */
	private static List<S> userSlips(int id, int me) {
		List<S> list = new ArrayList<S>();
		for (S s : newestFirst(slips.values()))
			if (s.from == id && (s.type == 100 || s.type == 300 && id == me))
				list.add(s);
		return list;
	}

	private static List<S> newestFirst(Iterable<S> all) {
		List<S> list = new ArrayList<S>();
		for (S s : all)
			list.add(0, s);
		return list;
	}

	private static void addMembers(G g, JsonArray numbers) {
		if (numbers == null)
			return;
		for (JsonElement n : numbers) {
			U u = byPhone(n.getAsString(), true);
			if (!g.members.contains(u.id))
				g.members.add(u.id);
		}
	}

	/** The user with that phone; with create, a new non-active user for an unknown number. */
	private static U byPhone(String phone, boolean create) {
		for (U u : users.values())
			if (!phone.isEmpty() && u.phone.equals(phone))
				return u;
		if (!create)
			return null;
		U u = new U();
		u.id = nextUser++;
		u.phone = phone;
		u.penName = phone;
		users.put(u.id, u);
		return u;
	}

	private static U user(int id) {
		U u = users.get(id);
		if (u == null)
			throw new IllegalArgumentException("No user " + id);
		return u;
	}

	private static G group(int id) {
		G g = groups.get(id);
		if (g == null)
			throw new IllegalArgumentException("No group " + id);
		return g;
	}

	private static S slip(int id) {
		S s = slips.get(id);
		if (s == null)
			throw new IllegalArgumentException("No slip " + id);
		return s;
	}

	private static Map<String, Object> user(U u, int viewer) {
		int followers = 0;
		for (U other : users.values())
			if (other.follows.contains(u.id))
				followers++;
		String photo = files.containsKey("Profiles/" + u.id + ".png") ? HOST + PHOTOS + "Profiles/" + u.id + ".png" : "";
		return map("UserID", u.id, "PenName", u.penName, "SmallImageUrl", photo, "PhotoUrlLarge", photo,
				"Email", u.email, "NumberOfFollowers", followers, "NumberOfFollowing", u.follows.size(),
				"PhoneNumber", u.phone, "IsNonActive", !u.active,
				"AmIFollowing", users.containsKey(viewer) && users.get(viewer).follows.contains(u.id),
				"Color", u.id % 4);
	}

	private static Map<String, Object> group(G g, int viewer) {
		List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
		for (int id : g.members) {
			Map<String, Object> member = user(users.get(id), viewer);
			member.put("Color", members.size() % 4);
			members.add(member);
		}
		String photo = files.containsKey("Profiles/g" + g.id + ".png") ? HOST + PHOTOS + "Profiles/g" + g.id + ".png" : "";
		return map("GroupID", g.id, "IsPublic", g.open, "LargeImageUrl", photo, "Name", g.name,
				"SmallImageUrl", photo, "UsersInGroup", members);
	}

	private static List<Map<String, Object>> slips(List<S> list, int viewer) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (S s : list)
			out.add(slip(s, viewer));
		return out;
	}

	private static Map<String, Object> slip(S s, int viewer) {
		int[] counts = new int[3];
		for (int r : s.reactions.values())
			counts[r - 100]++;
		boolean read = true;
		if (s.toUser != 0)
			read = s.readBy.contains(s.toUser);
		else if (s.toGroup != 0)
			for (int id : groups.get(s.toGroup).members)
				read &= !users.get(id).active || s.readBy.contains(id);
		Map<String, Object> m = map("ID", s.id, "AllText", s.text, "BackImageUrl", "",
				"FromUser", user(users.get(s.from), viewer), "IsRead", read,
				"SlipImageUrl", s.image.isEmpty() ? "" : HOST + PHOTOS + "Slips/" + s.image, "Time", time(s.time),
				"Type", s.type, "NumberOfLiked", counts[0], "NumberOfInspired", counts[1], "NumberOfTouched", counts[2],
				"NumberOfReactions", s.reactions.size(),
				"UserReactionToSlip", s.reactions.containsKey(viewer) ? s.reactions.get(viewer) : 0);
		if (s.toUser != 0)
			m.put("ToUser", user(users.get(s.toUser), viewer));
		if (s.toGroup != 0)
			m.put("ToGroup", group(groups.get(s.toGroup), viewer));
		return m;
	}

	private static String slipPage(S s) {
		String text = s.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Slip</title></head><body>"
				+ (s.image.isEmpty() ? "" : "<img src=\"" + HOST + PHOTOS + "Slips/" + s.image + "\" alt=\"slip\">")
				+ "<p>" + text + "</p></body></html>";
	}

	private static Map<String, Object> time(Calendar c) {
		return map("Year", c.get(Calendar.YEAR), "Month", c.get(Calendar.MONTH) + 1, "Day", c.get(Calendar.DAY_OF_MONTH),
				"Hour", c.get(Calendar.HOUR_OF_DAY), "Minute", c.get(Calendar.MINUTE), "Second", c.get(Calendar.SECOND));
	}

	private static Map<String, Object> error(String message) {
		return map("Result", 0, "Errors", Collections.singletonList(message));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static <T> List<T> page(List<T> list, int index, int size) {
		int from = index * size;
		if (index < 0 || from >= list.size())
			return new ArrayList<T>();
		return new ArrayList<T>(list.subList(from, Math.min(from + size, list.size())));
	}

	private static int num(JsonObject in, String key) {
		return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsInt() : -1;
	}

	private static String str(JsonObject in, String key) {
		return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
	}

	private static boolean bool(JsonObject in, String key) {
		return in.has(key) && !in.get(key).isJsonNull() && in.get(key).getAsBoolean();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void sendImage(HttpExchange ex, byte[] data) throws IOException {
		if (data == null)
			send(ex, 404, "text/plain", "Not found");
		else
			send(ex, 200, data.length > 0 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
