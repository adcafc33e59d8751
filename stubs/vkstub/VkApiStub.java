/*
 * Every request goes to one handler. It takes the method name from the last path segment,
 * URL-decodes the query parameters into a map, and passes both to answer(). answer() checks
 * access_token against the people's tokens and the service_tokens, then sends the call to a
 * builder that reads the JSON data loaded once at start. Every reply, errors included, goes out
 * with HTTP 200 and a JSON body holding either response or error. Any JSONException or
 * RuntimeException thrown while building it, such as from a missing or unparsable parameter,
 * becomes error 100. Wall posts come in pages of five with a no_more flag. Photos come in windows
 * of 22, and once a window reaches the end a last item with date 0 is added.
 */
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the VK API server, which can't be reached here. It answers over
 * HTTP on 127.0.0.1 the six methods the app calls (friends.get, execute.getUser, execute.getWall,
 * execute.checkposts, execute.checkphotos, execute.getPage), each computed from a data file of
 * people, groups, wall posts, photos, likes and tokens. Ages in the data are hours before the
 * moment the stand-in starts.
 */
public class VkApiStub {
	public static final String DEFAULT_DATA = "stubs/vkstub/vk_data.json";

	private static final int WALL_PAGE = 5;
	private static final int PHOTO_BATCH = 22;

	private final JSONObject data;
	private final long startSeconds = System.currentTimeMillis() / 1000;
	private final HttpServer server;

	private VkApiStub(String dataPath) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on a free port with the data file at dataPath. */
	public static VkApiStub start(String dataPath) throws IOException, JSONException {
		return new VkApiStub(dataPath);
	}

	/** The address to put before a method's name. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The first person of the data who has a token, for a run to sign in as. */
	public JSONObject signedInPerson() {
		for (JSONObject person : list("people")) {
			if (person.has("token")) return person;
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new HashMap<>();
		// Parameters are read only from the query string, so a form-encoded POST body is ignored
		// here; the VK API accepts parameters there as well.
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		String answer;
		try {
			answer = answer(method, params).toString();
		} catch (JSONException | RuntimeException e) {
			answer = "{\"error\":{\"error_code\":100,\"error_msg\":"
					+ JSONObject.quote("One of the parameters specified was missing or invalid: " + e) + "}}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String method, Map<String, String> params) throws JSONException {
		String token = params.get("access_token");
		JSONObject owner = find("people", "token", token);
		boolean service = contains(data.optJSONArray("service_tokens"), token);
		if (owner == null && (!service || method.equals("friends.get"))) {
			return error(5, "User authorization failed: invalid access_token");
		}

		switch (method) {
			case "friends.get":
				return success(friends(owner));
			case "execute.getUser":
				return getUser(params.get("id"), owner);
			case "execute.getWall":
				return success(getWall(Long.parseLong(params.get("owner")),
						Integer.parseInt(params.get("offset")), Integer.parseInt(params.get("hours"))));
			case "execute.checkposts":
				return success(checkPosts(Long.parseLong(params.get("owner")),
						Long.parseLong(params.get("user")), params.get("post_ids")));
			case "execute.checkphotos":
				return success(checkPhotos(Long.parseLong(params.get("pageId")), Long.parseLong(params.get("userId")),
						Integer.parseInt(params.get("offset")), Integer.parseInt(params.get("interval"))));
			case "execute.getPage":
				return success(getPage(params.get("id")));
			default:
				return error(3, "Unknown method passed");
		}
	}

	private JSONObject friends(JSONObject owner) throws JSONException {
		JSONArray items = new JSONArray();
		// Each friend comes back as an object with names, screen_name and photo_100 whatever the
		// fields parameter says, whereas VK's friends.get returns bare ids unless fields is
		// passed.
		for (long id : ids(owner.optJSONArray("friends"))) {
			JSONObject friend = find("people", "id", id);
			items.put(new JSONObject()
					.put("id", id)
					.put("first_name", friend.getString("first_name"))
					.put("last_name", friend.getString("last_name"))
					.put("screen_name", friend.getString("screen_name"))
					.put("photo_100", friend.optString("photo")));
		}
		return new JSONObject().put("count", items.length()).put("items", items);
	}

	private JSONObject getUser(String x, JSONObject owner) throws JSONException {
		JSONObject person = findPerson(x);
		if (person == null) {
			JSONArray errors = new JSONArray().put(new JSONObject()
					.put("error_code", 113).put("error_msg", "Invalid user id"));
			return new JSONObject().put("response", false).put("execute_errors", errors);
		}
		JSONArray friends = person.optJSONArray("friends");
		JSONArray groups = person.optJSONArray("groups");
		JSONObject counters = new JSONObject()
				.put("friends", friends == null ? 0 : friends.length())
				.put("groups", groups == null ? 0 : groups.length())
				.put("subscriptions", person.optInt("subscriptions"))
				.put("pages", person.optInt("pages"));
		JSONObject user = new JSONObject()
				.put("id", person.getLong("id"))
				.put("first_name", person.getString("first_name"))
				.put("last_name", person.getString("last_name"))
				.put("screen_name", person.getString("screen_name"))
				.put("photo_100", person.optString("photo"))
				.put("photo_200", person.optString("photo"))
				.put("counters", counters);
		JSONObject pages = new JSONObject()
				.put("groups", groups == null ? new JSONArray() : groups)
				.put("users", friends == null ? new JSONArray() : friends);
		JSONObject appUser = new JSONObject().put("sex", owner == null ? 0 : owner.optInt("sex"));
		return success(new JSONObject().put("data", user).put("pages", pages).put("app_user", appUser));
	}

	private JSONObject getWall(long wall, int offset, int hours) throws JSONException {
		List<JSONObject> posts = recent("posts", "wall", wall, hours);
		JSONArray page = new JSONArray();
		Map<Long, JSONObject> profiles = new HashMap<>();
		Map<Long, JSONObject> groups = new HashMap<>();
		for (int i = offset; i < Math.min(offset + WALL_PAGE, posts.size()); i++) {
			JSONObject post = posts.get(i);
			long from = post.getLong("from");
			JSONObject item = new JSONObject()
					.put("id", post.getLong("id"))
					.put("from_id", from)
					.put("url", "https://vk.com/wall" + wall + "_" + post.getLong("id"))
					.put("post_type", "post")
					.put("date", date(post))
					.put("delta_minutes", (now() - date(post)) / 60)
					.put("text", post.optString("text"))
					.put("attachments", attachments(post));
			addAuthor(from, profiles, groups);
			JSONObject repost = post.optJSONObject("repost");
			if (repost != null) {
				item.put("repost_from_id", repost.getLong("from"));
				item.put("copy_history", new JSONArray().put(new JSONObject()
						.put("text", repost.optString("text"))
						.put("attachments", attachments(repost))));
				addAuthor(repost.getLong("from"), profiles, groups);
			}
			page.put(item);
		}
		return new JSONObject()
				.put("no_more", offset + WALL_PAGE >= posts.size())
				.put("profiles", new JSONArray(profiles.values()))
				.put("groups", new JSONArray(groups.values()))
				.put("posts", page);
	}

	private void addAuthor(long from, Map<Long, JSONObject> profiles, Map<Long, JSONObject> groups) throws JSONException {
		if (from > 0) {
			JSONObject person = find("people", "id", from);
			profiles.put(from, new JSONObject()
					.put("id", from)
					.put("first_name", person.getString("first_name"))
					.put("last_name", person.getString("last_name"))
					.put("photo_50", person.optString("photo")));
		} else {
			JSONObject group = find("groups", "id", -from);
			groups.put(from, new JSONObject()
					.put("id", -from)
					.put("name", group.getString("name"))
					.put("photo_50", group.optString("photo")));
		}
	}

	private JSONArray checkPosts(long wall, long user, String postIds) throws JSONException {
		JSONArray liked = new JSONArray();
		for (String postId : postIds.split(",")) {
			for (JSONObject post : list("posts")) {
				if (post.getLong("wall") == wall && post.getLong("id") == Long.parseLong(postId)
						&& contains(post.optJSONArray("likes"), String.valueOf(user))) {
					liked.put(post.getLong("id"));
				}
			}
		}
		return liked;
	}

	private JSONArray checkPhotos(long page, long user, int offset, int hours) throws JSONException {
		List<JSONObject> photos = recent("photos", "owner", page, hours);
		JSONObject owner = find("people", "id", page);
		JSONArray items = new JSONArray();
		for (int i = offset; i < Math.min(offset + PHOTO_BATCH, photos.size()); i++) {
			JSONObject photo = photos.get(i);
			if (!contains(photo.optJSONArray("likes"), String.valueOf(user))) continue;
			String src = photo.getString("src");
			JSONObject sizes = new JSONObject()
					.put("width", photo.getInt("width"))
					.put("height", photo.getInt("height"))
					.put("photo_75", src)
					.put("photo_130", src)
					.put("photo_604", src);
			items.put(new JSONObject()
					.put("id", photo.getLong("id"))
					.put("url", "https://vk.com/photo" + page + "_" + photo.getLong("id"))
					.put("post_type", "photo")
					.put("date", date(photo))
					.put("delta_minutes", (now() - date(photo)) / 60)
					.put("text", photo.optString("text"))
					.put("author", new JSONObject()
							.put("id", page)
							.put("name", owner.getString("first_name") + " " + owner.getString("last_name"))
							.put("photo", owner.optString("photo")))
					.put("attachments", new JSONArray().put(new JSONObject().put("type", "photo").put("photo", sizes))));
		}
		if (offset + PHOTO_BATCH >= photos.size()) items.put(new JSONObject().put("date", 0));
		return items;
	}

	private JSONObject getPage(String screenName) throws JSONException {
		JSONObject person = findPerson(screenName);
		if (person != null) {
			return new JSONObject().put("success", true)
					.put("id", String.valueOf(person.getLong("id")))
					.put("name", person.getString("first_name") + " " + person.getString("last_name"))
					.put("photo", person.optString("photo"));
		}
		JSONObject group = find("groups", "screen_name", screenName);
		if (group != null) {
			return new JSONObject().put("success", true)
					.put("id", "-" + group.getLong("id"))
					.put("name", group.getString("name"))
					.put("photo", group.optString("photo"));
		}
		return new JSONObject().put("success", false);
	}

	/** A person by screen name, "id" + number, or number. */
	private JSONObject findPerson(String x) {
		for (JSONObject person : list("people")) {
			String id = String.valueOf(person.optLong("id"));
			if (person.optString("screen_name").equals(x) || id.equals(x) || ("id" + id).equals(x)) return person;
		}
		return null;
	}

	/** The items of a list whose key is owner and whose age is at most hours, newest first. */
	private List<JSONObject> recent(String name, String key, long owner, int hours) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject item : list(name)) {
			if (item.getLong(key) == owner && now() - date(item) <= hours * 3600L) result.add(item);
		}
		result.sort((a, b) -> Double.compare(a.optDouble("hours_ago"), b.optDouble("hours_ago")));
		return result;
	}

	private JSONArray attachments(JSONObject item) {
		JSONArray attachments = item.optJSONArray("attachments");
		return attachments == null ? new JSONArray() : attachments;
	}

	private long date(JSONObject item) {
		return startSeconds - (long) (item.optDouble("hours_ago") * 3600);
	}

	private long now() {
		return System.currentTimeMillis() / 1000;
	}

	private List<JSONObject> list(String name) {
		List<JSONObject> result = new ArrayList<>();
		JSONArray array = data.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) result.add(array.optJSONObject(i));
		return result;
	}

	private JSONObject find(String name, String key, Object value) {
		if (value == null) return null;
		for (JSONObject item : list(name)) {
			if (item.has(key) && item.optString(key).equals(String.valueOf(value))) return item;
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optString(i).equals(value)) return true;
		}
		return false;
	}

	private static List<Long> ids(JSONArray array) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) ids.add(array.optLong(i));
		return ids;
	}

	private static JSONObject success(Object response) throws JSONException {
		return new JSONObject().put("response", response);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
	}
}
