/*
 * Serves the client's API from a local HTTP server whose synchronized handler changes the shared
 * maps of users, tokens, archives, scores and kept requests one request at a time. Signed requests
 * need the set gameid and a sign equal to the MD5 hex of the other values and the secret, sorted
 * and joined by "&"; any token must be the last one login issued to that userid. Unknown paths get
 * a bare 404. Data outside PLAIN paths is DES-encrypted and Base64-encoded, keyed by four token
 * plus four secret characters on TOKEN_KEYED paths, else eight secret characters; start() must run
 * before stop().
 */
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the game server (gameapi/testapi/logapi/cms hosts, which cannot be had here): a
 * small in-memory HTTP server on 127.0.0.1. It checks each request's sign and the user's token,
 * computes its answers from the requests and the config file gameserver.json, and encrypts the
 * data of the calls that the client decrypts (DES, Base64), with the key the client uses. A Google
 * purchase validates (orderstate 1) only when the Play Billing stand-in issued its token for a paid
 * purchase.
 */
public class GameServer {
    private static final Set<String> PLAIN = new HashSet<>(List.of("/api/User/Login", "/api/User/Heartbeat",
            "/api/User/UploadScore", "/api/Feedback/Submit", "/api/Feedback/AddExtraData",
            "/api/Channelpay/GetAppVersion", "/api/app/sourcedata/datareport", "/api/CheckParameter"));
    private static final Set<String> TOKEN_KEYED = new HashSet<>(List.of("/api/User/Sync", "/api/User/SyncStream",
            "/api/User/GetUserRank", "/api/Channelpay/Order"));
    private static final Set<String> UNSIGNED = new HashSet<>(List.of("/api/app/sourcedata/datareport", "/api/CheckParameter"));

    private final String gameId;
    private final String secret;
    private final JSONObject config;
    private HttpServer server;

    private final Map<String, String> userByMark = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> archives = new HashMap<>();
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Set<String> validatedOrders = new HashSet<>();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private int orders;

    public GameServer(String gameId, String secret) throws IOException {
        this.gameId = gameId;
        this.secret = secret;
        try (InputStream in = GameServer.class.getResourceAsStream("/gameserver.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts on a free port of 127.0.0.1 and returns the root to point solnevik.api.root at.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The requests kept at a path (feedback, extra data, data reports, parameter checks, game info).
     */
    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject req = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject res = answer(path, req);
        if (res == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = res.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject req) {
        if (!UNSIGNED.contains(path)) {
            if (!gameId.equals(req.getString("gameid"))) return error(401, "unknown gameid");
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : req.entrySet()) {
                if (!e.getKey().equals("sign")) values.add(String.valueOf(e.getValue()));
            }
            values.add(secret);
            Collections.sort(values);
            if (!md5(String.join("&", values)).equals(req.getString("sign"))) return error(402, "sign error");
            if (req.containsKey("token") && !req.getString("token").equals(tokens.get(req.getString("userid")))) {
                return error(403, "token error");
            }
        }
        String user = req.getString("userid");
        Object data;
        switch (path) {
            case "/api/User/Login": {
                String mark = req.getString("type") + ":" + req.getString("markid");
                String userId = userByMark.computeIfAbsent(mark, k -> String.valueOf(10001 + userByMark.size()));
                tokens.put(userId, UUID.randomUUID().toString().replace("-", ""));
                data = obj("userid", userId, "tokenid", tokens.get(userId));
                break;
            }
            case "/api/User/Sync":
            case "/api/User/SyncStream": {
                JSONObject kept = archives.get(user);
                if (kept == null || req.getIntValue("archiveVersion") > kept.getIntValue("archiveVersion")) {
                    kept = obj("archive", req.getString("archive"), "archiveVersion", req.getIntValue("archiveVersion"));
                    archives.put(user, kept);
                }
                data = kept;
                break;
            }
            case "/api/User/Heartbeat":
                data = obj("userid", user, "timestamp", req.getIntValue("timestamp"));
                break;
            case "/api/User/UploadScore": {
                Map<String, Integer> ranking = scores.computeIfAbsent(req.getString("rankingid"), k -> new HashMap<>());
                ranking.merge(user, req.getIntValue("score"), Math::max);
                data = obj("rankingid", req.getString("rankingid"), "score", ranking.get(user));
                break;
            }
            case "/api/User/GetUserRank": {
                Map<String, Integer> ranking = scores.getOrDefault(req.getString("rankingid"), Collections.emptyMap());
                Integer score = ranking.get(user);
                int rank = 0;
                if (score != null) {
                    rank = 1;
                    for (int other : ranking.values()) if (other > score) rank++;
                }
                data = obj("rankingid", req.getString("rankingid"), "rank", rank,
                        "score", score == null ? 0 : score, "total", ranking.size());
                break;
            }
            case "/api/Config/Sync":
                data = obj("Map", config.getJSONObject("Map"), "lastVer", 1);
                break;
            case "/api/Redeem/Consume":
            case "/api/Redeem/UserConsume":
            case "/api/Dedeem/Consume": {
                String code = req.getString("redeemcode");
                String reward = config.getJSONObject("redeemcodes").getString(code);
                if (reward == null) return error(404, "unknown redeem code");
                if (!usedCodes.add(code)) return error(409, "redeem code already used");
                data = obj("redeemcode", code, "reward", reward);
                break;
            }
            case "/api/Channelpay/Order":
                data = obj("orderid", gameId + "-" + user + "-" + (++orders),
                        "goodsid", req.getString("goodsid"), "channel", req.getIntValue("channel"));
                break;
            case "/api/Channelpay/GetAppVersion": {
                JSONObject version = config.getJSONObject("appversions").getJSONObject(req.getString("channel"));
                if (version == null) return error(404, "no version for channel");
                data = version;
                break;
            }
            case "/api/Activity/GetActivitiesWithChannel":
                data = matching("activities", req);
                break;
            case "/api/Anoncement/GameAnoncementsWithChannel":
                data = matching("announcements", req);
                break;
            case "/api/OverseaPay/UserGoogleValidate":
                data = obj("gporderid", req.getString("gporderid"), "sku", req.getString("sku"),
                        "orderstate", BillingClient.issued(req.getString("paytoken")) ? 1 : 0,
                        "uploadstate", validatedOrders.add(req.getString("gporderid")) ? 0 : 1);
                break;
            case "/api/OverseaPay/GoogleValidate":
                data = obj("gporderid", req.getString("gporderid"), "sku", req.getString("sku"),
                        "price", req.getString("price"), "orderstate", BillingClient.issued(req.getString("paytoken")) ? 1 : 0);
                break;
            case "/api/Config/Serverinfo":
                data = obj("gameid", gameId, "servertime", req.getIntValue("timestamp"), "state", 1);
                break;
            case "/api/Gamekeyinfo/Upload": {
                JSONObject info = new JSONObject();
                for (String pair : req.getString("infodata").split("&")) {
                    if (pair.contains("=")) info.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                keep(path, req);
                data = obj("userid", user, "info", info);
                break;
            }
            case "/api/Feedback/Submit":
            case "/api/Feedback/AddExtraData":
            case "/api/app/sourcedata/datareport":
            case "/api/CheckParameter":
                data = obj("id", keep(path, req));
                break;
            default:
                return null;
        }
        if (PLAIN.contains(path)) return obj("code", 200, "data", data);
        String key = TOKEN_KEYED.contains(path) ? tokens.get(user).substring(0, 4) + secret.substring(0, 4) : secret.substring(0, 8);
        return obj("code", 200, "data", encrypt(key, JSON.toJSONString(data)));
    }

    private JSONArray matching(String list, JSONObject req) {
        JSONArray out = new JSONArray();
        for (Object o : config.getJSONArray(list)) {
            JSONObject entry = (JSONObject) o;
            if (entry.getString("channel").equals(req.getString("channel")) && entry.getString("language").equals(req.getString("language"))) {
                out.add(entry);
            }
        }
        return out;
    }

    private int keep(String path, JSONObject req) {
        List<JSONObject> list = received.computeIfAbsent(path, k -> new ArrayList<>());
        list.add(req);
        return list.size();
    }

    private static JSONObject error(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
