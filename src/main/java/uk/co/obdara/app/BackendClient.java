/*
 * Connects to a test server over HTTPS, keeps the server address, customer id and a
 * keystore-encrypted bearer token in private shared preferences, and runs the account's write
 * actions against that server. Each write action first stores its body and a random idempotency
 * key as a pending entry through actionKey. It then sends the request with that key and reloads
 * the snapshot, which caches any missing card photos, and only then removes the entry through
 * complete. refresh resends pending entries left by an interrupted call, so the server sees the
 * same key again. The in-memory base, token and customerId are read by request, download and
 * actionName.
 */
package uk.co.obdara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendClient {
  private final Context context;
  private final SharedPreferences preferences;
  private String base = "";
  /**
   * Plain token held only in memory; preferences keep it only in the encrypted form written by
   * encrypt.
   */
  private String token = "";
  private String customerId = "";

  /**
   * With no saved URL, normalise throws on the empty string, so all three values stay empty. A
   * token that no longer decrypts also lands in the catch, which leaves token empty and connected
   * false.
   */
  public BackendClient(Context source) {
    context = source.getApplicationContext();
    preferences = context.getSharedPreferences("obdara-server", Context.MODE_PRIVATE);
    try {
      base = normalise(preferences.getString("url", ""));
      customerId = preferences.getString("customer", "");
      String encrypted = preferences.getString("token", "");
      token = encrypted.isEmpty() ? "" : decrypt(encrypted);
    } catch (Exception ignored) {
      token = "";
    }
  }

  /**
   * disconnect clears the token and customer id but keeps the URL, so url() still returns the last
   * address.
   */
  public boolean connected() { return !base.isEmpty() && !token.isEmpty() && !customerId.isEmpty(); }
  public String url() { return base; }
  public String customerId() { return customerId; }
  public String label() { return preferences.getString("label", "Test collector"); }

  public static String normalise(String value) throws Exception {
    URI uri = new URI(value.trim());
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null ||
        uri.getQuery() != null || uri.getFragment() != null ||
        (uri.getPort() != -1 && uri.getPort() != 443) || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
      throw new IOException("Enter the HTTPS address of your ObdaRa test Worker.");
    }
    return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
  }

  /**
   * Builds the connection on a separate candidate so a failed step leaves this client's server,
   * token and customer unchanged. Order matters: health check without a token, claim the code for
   * a token and customer id, refresh, and only then persist and adopt the values.
   */
  public JSONObject connect(String server, String code) throws Exception {
    BackendClient candidate = new BackendClient(context);
    candidate.base = normalise(server);
    // The candidate constructor may have loaded the saved token; clearing it keeps that token from
    // going to the new server.
    candidate.token = "";
    JSONObject health = candidate.request("GET", "/health", null, null);
    if (!"ObdaRa API".equals(health.optString("service")) || !"test".equals(health.optString("mode")) ||
        !health.optBoolean("testClients")) {
      throw new IOException("This is not an enabled ObdaRa test server.");
    }
    JSONObject claim = candidate.request("POST", "/test/connect", new JSONObject().put("code", code.trim()), null);
    candidate.token = claim.getString("token");
    candidate.customerId = claim.getString("customerId");
    JSONObject snapshot = candidate.refresh();
    // The result is dropped; any exception thrown here stops the connect before anything is saved.
    RemoteSnapshot.read(snapshot, null);
    // commit rather than apply, so a failed write is reported before the in-memory fields switch
    // over.
    if (!preferences.edit().putString("url", candidate.base).putString("customer", candidate.customerId)
        .putString("label", claim.optString("label", "Test collector")).putString("token", encrypt(candidate.token))
        .commit()) {
      throw new IOException("Could not save the server connection.");
    }
    base = candidate.base;
    token = candidate.token;
    customerId = candidate.customerId;
    return snapshot;
  }

  /**
   * Pending entries stay in preferences, and because their names hash base and customer id,
   * refresh only resends them after reconnecting to the same server and customer.
   */
  public void disconnect() {
    token = "";
    customerId = "";
    preferences.edit().remove("token").remove("customer").remove("label").apply();
  }

  /**
   * Downloads the photo for each card whose cache file is missing. A failed download throws, so
   * the caller gets a snapshot only after every photo is cached.
   */
  public JSONObject snapshot() throws Exception {
    JSONObject snapshot = request("GET", "/v1/snapshot", null, null);
    if (!snapshot.optBoolean("testOnly")) throw new IOException("This app is for the test server only.");
    JSONArray cards = snapshot.getJSONArray("cards");
    for (int index = 0; index < cards.length(); index++) {
      String imageKey = cards.getJSONObject(index).getString("imageKey");
      File file = new File(context.getFilesDir(), photoPath(customerId, imageKey));
      if (!file.exists()) download(imageKey, file);
    }
    return snapshot;
  }

  /**
   * Resends each pending entry with its stored key and body. An entry is skipped unless its name
   * equals actionName of its own action, which limits resends to the current server and customer.
   * The first ApiError stops the scan. Completed entries are removed only after the snapshot
   * loads, so a failure there leaves them to be resent with the same key.
   */
  public JSONObject refresh() throws Exception {
    ArrayList<String> completed = new ArrayList<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (!entry.getKey().startsWith("pending-") || !(entry.getValue() instanceof String)) continue;
      JSONObject record = new JSONObject((String) entry.getValue());
      String action = record.optString("action");
      if (action.isEmpty() || !entry.getKey().equals(actionName(action))) continue;
      JSONObject body = record.getJSONObject("body");
      String key = record.getString("key");
      boolean sent = false;
      try {
        if ("purchase".equals(action) || "delivery".equals(action)) {
          String path = "purchase".equals(action) ? "/v1/checkouts/packs" : "/v1/checkouts/delivery";
          String checkoutId = request("POST", path, body, key).getString("checkoutId"); sent = true;
          // The confirm call settles the checkout named by the id the server returned.
          request("POST", "/v1/test/checkouts/" + checkoutId + "/confirm", new JSONObject(), null);
        } else if ("opening".equals(action)) {
          request("POST", "/v1/openings", body, key);
        } else if ("ticket".equals(action)) {
          request("POST", "/v1/tickets", body, key);
        } else if (action.startsWith("reply-")) {
          // substring(6) drops the "reply-" prefix, so reply-t1 posts to ticket t1.
          request("POST", "/v1/tickets/" + action.substring(6) + "/messages", body, key);
        } else {
          // An unknown action is neither sent nor marked completed, so its entry stays.
          continue;
        }
        completed.add(action);
      } catch (ApiError error) {
        // Once the checkout exists, a refusal keeps the record, so a retry reuses its key.
        if (!sent) knownFailure(action, error);
        throw error;
      }
    }
    JSONObject snapshot = snapshot();
    for (String action : completed) complete(action);
    return snapshot;
  }

  /**
   * actionKey throws if a purchase with a different quantity is still pending. A client refusal
   * before the checkout exists drops the entry. Any other failure keeps it for refresh or a retry.
   */
  public JSONObject purchase(int quantity) throws Exception {
    JSONObject body = new JSONObject().put("quantity", quantity);
    String key = actionKey("purchase", body), checkout = null;
    boolean sent = false;
    try {
      checkout = request("POST", "/v1/checkouts/packs", body, key).getString("checkoutId"); sent = true;
      request("POST", "/v1/test/checkouts/" + checkout + "/confirm", new JSONObject(), null);
      JSONObject snapshot = snapshot();
      snapshot.put("completedCheckoutId", checkout);
      complete("purchase"); return snapshot;
    } catch (ApiError error) { if (!sent) knownFailure("purchase", error); throw error; }
  }

  /**
   * The body is always empty, so every opening has the same fingerprint and a pending opening is
   * reused by the next call.
   */
  public JSONObject open() throws Exception {
    String key = actionKey("opening", new JSONObject());
    boolean sent = false;
    try {
      JSONObject opened = request("POST", "/v1/openings", new JSONObject(), key); sent = true;
      JSONObject snapshot = snapshot();
      snapshot.put("openedCardId", opened.getString("id"));
      complete("opening"); return snapshot;
    } catch (ApiError error) { if (!sent) knownFailure("opening", error); throw error; }
  }

  /**
   * message is sent only when wrap is true. For an unwrapped delivery it is an empty string, so
   * editing the message does not change the fingerprint.
   */
  public JSONObject deliver(JSONArray cardIds, CardStore.Address address, boolean wrap, String message) throws Exception {
    JSONObject body = new JSONObject().put("cardIds", cardIds).put("address", new JSONObject()
        .put("name", address.name).put("line1", address.line).put("line2", address.line2)
        .put("town", address.town).put("postcode", address.postcode).put("country", "GB"))
        .put("wrap", wrap).put("message", wrap ? message : "");
    String key = actionKey("delivery", body), checkout = null;
    boolean sent = false;
    try {
      checkout = request("POST", "/v1/checkouts/delivery", body, key).getString("checkoutId"); sent = true;
      request("POST", "/v1/test/checkouts/" + checkout + "/confirm", new JSONObject(), null);
      JSONObject snapshot = snapshot();
      // The order id swaps the checkout id's first three characters for "de_", so ck_42 gives
      // de_42.
      snapshot.put("completedOrderId", "de_" + checkout.substring(3));
      complete("delivery"); return snapshot;
    } catch (ApiError error) { if (!sent) knownFailure("delivery", error); throw error; }
  }

  public JSONObject ticket(String subject, String message, String orderId) throws Exception {
    JSONObject body = new JSONObject().put("subject", subject).put("message", message);
    // A blank orderId is left out and any other is sent trimmed; orderId must not be null.
    if (!orderId.trim().isEmpty()) body.put("orderId", orderId.trim());
    String key = actionKey("ticket", body);
    boolean sent = false;
    try {
      JSONObject created = request("POST", "/v1/tickets", body, key); sent = true;
      JSONObject snapshot = snapshot();
      snapshot.put("completedTicketId", created.getString("id"));
      complete("ticket"); return snapshot;
    } catch (ApiError error) { if (!sent) knownFailure("ticket", error); throw error; }
  }

  public JSONObject reply(String ticketId, String message) throws Exception {
    JSONObject body = new JSONObject().put("message", message);
    // The ticket id is part of the action name, so replies to different tickets keep separate
    // pending entries.
    String action = "reply-" + ticketId, key = actionKey(action, body);
    boolean sent = false;
    try {
      request("POST", "/v1/tickets/" + ticketId + "/messages", body, key); sent = true;
      JSONObject snapshot = snapshot();
      complete(action); return snapshot;
    } catch (ApiError error) { if (!sent) knownFailure(action, error); throw error; }
  }

  /**
   * Hashing base, customer id and action gives each server and customer its own entry name;
   * purchase on two servers gives two different pending- keys.
   */
  private String actionName(String action) { return "pending-" + digest(base + ":" + customerId + ":" + action); }
  // Stores the pending request so a retry reuses the same idempotency key for an identical body.
  private String actionKey(String action, JSONObject body) throws Exception {
    String name = actionName(action), fingerprint = digest(body.toString()), existing = preferences.getString(name, "");
    if (!existing.isEmpty()) {
      JSONObject record = new JSONObject(existing);
      // At most one request per action can be pending; for example, purchase(2) while purchase(1)
      // is pending throws here.
      if (!record.getString("fingerprint").equals(fingerprint)) throw new IOException("A previous test request needs to finish. Retry the same details first.");
      return record.getString("key");
    }
    String key = UUID.randomUUID().toString();
    // The entry is committed before the request is sent, so the key survives if the app stops
    // mid-request.
    if (!preferences.edit().putString(name, new JSONObject().put("key", key).put("fingerprint", fingerprint)
        .put("action", action).put("body", body).toString()).commit()) {
      throw new IOException("Could not save the request. Please retry.");
    }
    return key;
  }
  private void complete(String action) throws IOException {
    // On failure the entry stays, so the next refresh resends it with the same key.
    if (!preferences.edit().remove(actionName(action)).commit()) {
      throw new IOException("The request succeeded. Retry to recover its result safely.");
    }
  }
  // Client errors other than auth and rate limiting will not succeed on retry, so the pending request is dropped.
  private void knownFailure(String action, ApiError error) {
    if (error.status >= 400 && error.status < 500 && error.status != 401 && error.status != 429) {
      preferences.edit().remove(actionName(action)).commit();
    }
  }

  /**
   * Redirects are not followed and count as errors. Any status of 400 or more becomes an ApiError
   * with the server's error text. A body that is not JSON throws from the JSONObject constructor
   * instead, so callers do not pass it to knownFailure.
   */
  private JSONObject request(String method, String path, JSONObject body, String key) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    if (key != null) connection.setRequestProperty("Idempotency-Key", key);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // A known length sends the body with Content-Length rather than chunked encoding.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new IOException("The server redirected the request. Check the Worker address.");
      // getErrorStream can return null; read then yields {} and the default message applies.
      byte[] data = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), 8 * 1024 * 1024);
      JSONObject result = new JSONObject(new String(data, StandardCharsets.UTF_8));
      if (status >= 400) throw new ApiError(status, result.optString("error", "The server could not complete that request."));
      return result;
    } finally { connection.disconnect(); }
  }

  private void download(String imageKey, File destination) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(base + "/v1/photos/" +
        URLEncoder.encode(imageKey, "UTF-8").replace("+", "%20")).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      int status = connection.getResponseCode();
      if (status != 200) {
        throw new ApiError(status, "The card is saved on the server, but its photo could not be loaded. Retry the same action.");
      }
      byte[] data = read(connection.getInputStream(), 5_000_000);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decoding only the bounds checks that the bytes form an image without allocating a bitmap.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, options);
      if (options.outWidth < 1 || options.outHeight < 1) throw new IOException("The uploaded card photo is invalid.");
      File folder = destination.getParentFile();
      if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not cache the card photo.");
      // Writing to a .part file and then renaming keeps the file whose existence snapshot checks
      // from ever holding partial data.
      File temporary = new File(destination.getPath() + ".part");
      try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(data); }
      if (!temporary.renameTo(destination)) throw new IOException("Could not save the card photo.");
    } finally { connection.disconnect(); }
  }

  /**
   * Throws as soon as the total would pass limit: with 5,000,000, a 4,990,000-byte total plus a
   * 16,384-byte chunk throws. A null stream yields {}.
   */
  private static byte[] read(InputStream input, int limit) throws IOException {
    if (input == null) return "{}".getBytes(StandardCharsets.UTF_8);
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        if (output.size() + read > limit) throw new IOException("The server response is too large.");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Hashing both parts keeps any characters of the customer or image key out of the path and gives
   * each customer its own folder.
   */
  public static String photoPath(String customer, String imageKey) {
    return "remote/" + digest(customer) + "/" + digest(imageKey) + ".img";
  }
  private static String digest(String value) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder text = new StringBuilder();
      // The mask turns negative bytes into 0 to 255, so each byte prints as exactly two hex digits
      // and the result is 64 characters.
      for (byte part : hash) text.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      return text.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
  /**
   * Creates the AES-GCM key in the Android keystore on first use and then reuses it by alias.
   */
  private SecretKey encryptionKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias("obdara-test-token")) return (SecretKey) store.getKey("obdara-test-token", null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder("obdara-test-token", KeyProperties.PURPOSE_ENCRYPT |
        KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }
  /**
   * The cipher picks a fresh IV, which is stored before the ciphertext as base64 iv:ciphertext.
   * Base64 has no colon, so decrypt can split on the first one.
   */
  private String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }
  private String decrypt(String value) throws Exception {
    String[] parts = value.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A wrong key or altered text makes doFinal throw, which the constructor turns into an empty
    // token.
    cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  /**
   * Carries the HTTP status so knownFailure can decide whether to drop the pending entry.
   */
  public static final class ApiError extends IOException {
    public final int status;
    ApiError(int status, String message) { super(message); this.status = status; }
  }
}
