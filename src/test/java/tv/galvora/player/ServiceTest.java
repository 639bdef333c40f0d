/*
 * Exercises Service.call across two origins with a scripted transport that records each host asked
 * and pops the next queued answer, either an exception to throw or a status and body. One
 * EndpointState lives for the whole test instance, so the origin that answered last carries over
 * from call to call; tests needing the default order reset preferred to 0. The cases cover which
 * statuses end a call at once and which move on to the other origin, how the failure reason is
 * picked, and which bodies count as a valid answer.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * With preferred at 0, www is asked first and tv second.
     */
    private static final String WWW = "www.device-service.example", TV = "tv.device-service.example";
    private static final String OK = "{\"ok\":true}";

    private final List<String> hosts = new ArrayList<>();
    private final Deque<Object> answers = new ArrayDeque<>();
    private final Service.EndpointState endpoint = new Service.EndpointState();

    /** Each answer is an IOException to throw, or {status, body}. */
    private final Service.Transport transport = (request, timeoutMs) -> {
        // Recording each host lets tests assert which origins were asked and in what order.
        hosts.add(request.url().host());
        // ArrayDeque.remove throws when empty, so an attempt beyond the queued answers fails the
        // test.
        Object answer = answers.remove();
        if (answer instanceof IOException) throw (IOException) answer;
        Object[] reply = (Object[]) answer;
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code((Integer) reply[0])
                .message("-").body(ResponseBody.create((String) reply[1], null)).build();
    };

    /**
     * Resets the record and the queue first; answers left over from the previous call are dropped.
     */
    private JSONObject call(String op, Object... answers) throws Exception {
        hosts.clear();
        this.answers.clear();
        this.answers.addAll(Arrays.asList(answers));
        return Service.call(op, "POST", new JSONObject(), "secret", transport, endpoint);
    }

    /**
     * Returns the Failure the call threw, and fails the test if the call succeeds.
     */
    private Service.Failure failure(String op, Object... answers) throws Exception {
        try {
            call(op, answers);
        } catch (Service.Failure failure) {
            return failure;
        }
        throw new AssertionError("no failure");
    }

    private static Object reply(int status, String body) { return new Object[] {status, body}; }

    private static void assertFailure(Service.Reason reason, int status, Service.Failure failure) {
        assertEquals(reason, failure.reason);
        assertEquals(status, failure.status);
    }

    @Test public void refusalsEndTheCallWithoutTryingTheOtherOrigin() throws Exception {
        Object[][] cases = {{401, Service.Reason.AUTH}, {403, Service.Reason.REFUSED},
                {429, Service.Reason.LIMITED}, {400, Service.Reason.SERVER}, {410, Service.Reason.SERVER}};
        for (Object[] c : cases) {
            int status = (Integer) c[0];
            // The queued 200 stays unused and only www is asked; 400 and 410 count as SERVER yet
            // are not retried elsewhere.
            assertFailure((Service.Reason) c[1], status, failure("movie-view", reply(status, OK), reply(200, OK)));
            assertEquals(List.of(WWW), hosts);
        }
    }

    @Test public void notFoundTimeoutsAndServerErrorsMoveOnToTheOtherOrigin() throws Exception {
        for (int status : new int[] {404, 408, 500, 503}) {
            // A success on tv in the previous round would make tv first, so the preference is
            // reset.
            endpoint.preferred = 0;
            assertTrue(call("movie-view", reply(status, "{}"), reply(200, OK)).getBoolean("ok"));
            assertEquals(List.of(WWW, TV), hosts);
            // The last origin tried decides the failure.
            assertFailure(Service.Reason.SERVER, status, failure("movie-view", reply(404, "{}"), reply(status, "{}")));
        }
        // Connection errors move on as well, each with its reason.
        assertFailure(Service.Reason.DNS, 0, failure("movie-view", new SSLException("x"), new UnknownHostException()));
        // The reason follows the last exception: unknown host gives DNS, a socket timeout TIMEOUT,
        // an SSLException TLS and any other IOException NETWORK, each with status 0.
        assertFailure(Service.Reason.TIMEOUT, 0, failure("movie-view", new UnknownHostException(), new SocketTimeoutException()));
        assertFailure(Service.Reason.TLS, 0, failure("movie-view", new IOException(), new SSLException("x")));
        assertFailure(Service.Reason.NETWORK, 0, failure("movie-view", new SSLException("x"), new IOException()));
    }

    @Test public void theOriginThatAnsweredIsTriedFirstNextTime() throws Exception {
        call("movie-view", reply(503, "{}"), reply(200, OK));
        // After 503 from www and success from tv, tv at index 1 becomes preferred.
        assertEquals(1, endpoint.preferred);
        call("movie-view", reply(200, OK));
        assertEquals(List.of(TV), hosts);
        // A wrong-shaped answer does not move the preference; the next good one does.
        call("movie-view", reply(200, "{\"ok\":false}"), reply(200, OK));
        assertEquals(List.of(TV, WWW), hosts);
        call("movie-view", reply(200, OK));
        assertEquals(List.of(WWW), hosts);
    }

    @Test public void bodiesMustBeJsonOfTheOperationsShape() throws Exception {
        String page = "<html>Sign in to this network</html>";
        // An HTML page with status 200 is not JSON, so the call moves on to tv as if www had
        // failed.
        assertTrue(call("movie-view", reply(200, page), reply(200, OK)).getBoolean("ok"));
        assertEquals(List.of(WWW, TV), hosts);
        // With both origins unusable the last decides: RESPONSE with its 200, or SERVER with the
        // 502.
        assertFailure(Service.Reason.RESPONSE, 200, failure("movie-view", reply(200, page), reply(200, page)));
        assertFailure(Service.Reason.SERVER, 502, failure("movie-view", reply(200, page), reply(502, page)));
        // Each body parses as JSON but breaks its operation's shape: a lowercase hex device id, a
        // pairing expiry of 1 or none, an unknown config status, another package, and movieKeys
        // that is not an array.
        String[][] wrong = {
                {"register", "{\"deviceId\":\"KTV-0123456789ab\"}"},
                {"pairing", "{\"pairingCode\":\"ABCD1234\",\"pairingExpiresAt\":1}"},
                {"pairing", "{\"pairingCode\":\"ABCD2345\"}"},
                {"config", "{\"deviceId\":\"KTV-0123456789AB\",\"status\":\"unknown\"}"},
                {"release", "{\"packageName\":\"other.app\",\"versionCode\":14}"},
                {"trending", "{\"movieKeys\":\"a\"}"}};
        for (String[] c : wrong) {
            assertFailure(Service.Reason.RESPONSE, 200, failure(c[0], reply(200, c[1]), reply(200, c[1])));
            // Both origins were tried before giving up.
            assertEquals(2, hosts.size());
        }
        // The same id in uppercase passes, so the case of the hex digits is part of the register
        // shape.
        assertEquals("KTV-0123456789AB", call("register", reply(200, "{\"deviceId\":\"KTV-0123456789AB\"}")).get("deviceId"));
    }

    @Test public void bodiesAreCappedAt32768Bytes() throws Exception {
        // The JSON around the padding takes 20 characters, 18 before and 2 after, so the body is
        // exactly 32768; it is all ASCII, so that is also its byte count.
        String atCap = "{\"ok\":true,\"pad\":\"" + "x".repeat(32768 - 20) + "\"}";
        assertEquals(32768, atCap.length());
        assertTrue(call("movie-view", reply(200, atCap)).getBoolean("ok"));
        // One more padding character gives 32769 bytes, refused as RESPONSE on both origins.
        String over = atCap.replace("\"}", "x\"}");
        assertFailure(Service.Reason.RESPONSE, 200, failure("movie-view", reply(200, over), reply(200, over)));
    }
}
