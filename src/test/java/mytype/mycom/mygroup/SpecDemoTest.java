/*
 * End-to-end tests that start the server once on a background thread, then send it HTTP/1.1
 * requests and check status codes and bodies. One test stores a callback, reads its notify id
 * straight from the SQLite file, and fetches the data back through the server. Error cases are
 * checked by errcode and an errmsg regex. One test routes handling through the business pool and
 * resets the flag in finally.
 */
package mytype.mycom.mygroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpecDemoTest {
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startServer() throws Exception {
        Thread server = new Thread(() -> {
            try {
                NetworkService.startServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon thread the blocking server loop cannot keep the JVM alive after the tests
        // finish.
        server.setDaemon(true);
        server.start();
        // Polls up to 100 times at 100 ms, so about 10 seconds, and returns on the first
        // connection the port accepts.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", NetworkService.PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // This URL names port 8080 literally, while startServer probes NetworkService.PORT, so the
        // two must agree.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).timeout(Duration.ofSeconds(10))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String post(String body) throws Exception {
        HttpResponse<String> response = send("POST", "/", body);
        // Error replies also come back as 200 with a JSON error body, so every post expects 200.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    /** The errmsg must hold a match for the pattern. */
    private static void assertError(String body, String pattern) {
        JSONObject json = JSON.parseObject(body);
        assertEquals(710660, json.getIntValue("errcode"));
        // find() matches anywhere in errmsg unless the pattern is anchored with ^ or $. The raw
        // body is the failure message.
        assertTrue(Pattern.compile(pattern).matcher(json.getString("errmsg")).find(), body);
    }

    @Test
    void receivedEventIsStoredAndFetchedByNotifyId() throws Exception {
        // A random payload makes the lookup by data find only this run's row, even when the
        // database file keeps rows from earlier runs.
        String data = "{\"msg\":\"" + UUID.randomUUID() + "\"}";
        assertEquals("notify and store success", post("{\"call_type\":2,\"corpid\":\"ww1\",\"data\":" + data + "}"));

        String notifyId;
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:spec_demo.db");
             PreparedStatement ps = db.prepareStatement("SELECT notify_id FROM notify_data WHERE data = ?")) {
            ps.setString(1, data);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                notifyId = rs.getString(1);
            }
        }
        // The generated notify id must be 32 lowercase hex characters.
        assertTrue(notifyId.matches("[0-9a-f]{32}"), notifyId);
        // A call_type 2 callback is stored, and get_callback_data under call_type 1 returns the
        // same text as the raw body.
        assertEquals(data, post("{\"call_type\":1,\"ability_id\":\"get_callback_data\",\"notify_id\":\"" + notifyId + "\"}"));
    }

    @Test
    void invokeReachesTheGateway() throws Exception {
        JSONObject answer = JSON.parseObject(post("{\"call_type\":1,\"ability_id\":\"invoke_send_msg\",\"data\":{\"k\":\"v\"}}"));
        assertEquals(0, answer.getIntValue("errcode"));
        assertEquals("send_msg", answer.getString("api_name"));
        assertEquals("v", answer.getJSONObject("request").getString("k"));

        // A string data value is not a JSON object, so the gateway call fails and errmsg reports
        // its return code.
        assertError(post("{\"call_type\":1,\"ability_id\":\"invoke_send_msg\",\"data\":\"not json\"}"), "invoke failed, ret = ");
    }

    @Test
    void badCallbacksGetErrorBody() throws Exception {
        assertError(post("not json"), "callback is not ok");
        // The ^ anchor requires errmsg to start with the source file name, a comma and a line
        // number.
        assertError(post("{\"call_type\":3}"), "^RequestProcessor.java,\\d+,unknown call type: 3");
        assertError(post("{\"call_type\":1,\"ability_id\":\"nope\"}"), "^DemoCallProgramHandler.java,\\d+,unknown abilityId: nope");
        // The JSON decodes the id to a"b\, and the trailing $ requires errmsg to end with those
        // raw characters, unescaped.
        assertError(post("{\"call_type\":1,\"ability_id\":\"a\\\"b\\\\\"}"), "unknown abilityId: a\"b\\\\$");
        assertError(post("{\"call_type\":1,\"ability_id\":\"get_callback_data\"}"), "notify_id is empty");
        // No row has the id "missing", so the lookup's NOT_FOUND code appears in errmsg.
        assertError(post("{\"call_type\":1,\"ability_id\":\"get_callback_data\",\"notify_id\":\"missing\"}"), "errorCode = NOT_FOUND");
    }

    @Test
    void badHttpRequestsAreRefused() throws Exception {
        // A wrong method gets 405 and a wrong path gets 404, before any callback parsing.
        assertEquals(405, send("GET", "/", "").statusCode());
        assertEquals(404, send("POST", "/x", "{\"call_type\":1}").statusCode());
        // The stand-in parser throws on a non-numeric agentid: a handler failure gets 500, not silence.
        assertEquals(500, send("POST", "/", "{\"call_type\":1,\"agentid\":\"abc\"}").statusCode());
    }

    @Test
    void businessPoolServesCallbacks() throws Exception {
        // Starts a pool of 16 threads, and setting the flag to false moves handling off the IO
        // thread. The finally block sets the flag back to true for the other tests.
        ThreadPoolSingleton.initialize(16);
        SvrConfig.process_in_iothread = false;
        try {
            assertEquals("pool", JSON.parseObject(post("{\"call_type\":1,\"ability_id\":\"invoke_x\",\"data\":{\"k\":\"pool\"}}"))
                    .getJSONObject("request").getString("k"));
        } finally {
            SvrConfig.process_in_iothread = true;
        }
    }
}
