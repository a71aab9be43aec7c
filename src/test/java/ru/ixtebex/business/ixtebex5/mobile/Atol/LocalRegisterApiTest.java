/*
 * Drives the main activity's WebViewClient with requests a page would send to a local address and
 * checks how each path is answered. send plays the injected script's part: it hands the body to
 * customAjax and tags the URL with the same id parameter. It then asks the client for a response
 * the way the engine would. The tests cover the CORS preflight, the direct register calls, the
 * task queue polled by uuid and failures of the driver service. They also check that a portal page
 * request gets a null response and is left to the engine.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.atol.drivers10.service.IFptrService;
import ru.atol.drivers10.service.StandInRegister;
import ru.ixtebex.business.ixtebex5.mobile.Host;
import ru.ixtebex.business.ixtebex5.mobile.MainActivity;
import ru.ixtebex.business.ixtebex5.mobile.inject.WriteHandlingWebViewClient;

// The page's requests to the local register API, as the engine hands them to the WebViewClient
@RunWith(RobolectricTestRunner.class)
public class LocalRegisterApiTest {
    private MainActivity activity;
    /**
     * Counter for ids, so every body handed to customAjax gets its own key.
     */
    private int sent = 0;

    @Before
    public void start() {
        activity = Host.start(new StandInRegister()).get();
    }

    // what the injected script and the engine do with one XMLHttpRequest
    private WebResourceResponse send(String method, String url, String body) {
        WebViewClient client = Host.client(activity);
        // Without a body the map holds nothing for the request, so the id is left off; the client
        // then passes a null body either way.
        if (body != null) {
            String id = "test-" + sent++;
            ((WriteHandlingWebViewClient) client).customAjax(id, body);
            // Appends with & when the URL already has a query, as the injected script does.
            url += (url.contains("?") ? "&" : "?") + "ajaxRequestId=" + id;
        }
        return client.shouldInterceptRequest(Host.webView(activity), Host.request(method, url));
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void registerCallsAnswerWithCorsHeaders() throws Exception {
        WebResourceResponse preflight = send("OPTIONS", "http://127.0.0.1/processJson/", null);
        // The preflight answers 201, and its Access-Control-Allow-Origin carries the same origin
        // Host.request puts in the Origin header.
        assertEquals(201, preflight.getStatusCode());
        assertEquals("https://retail-portal.example", preflight.getResponseHeaders().get("Access-Control-Allow-Origin"));

        WebResourceResponse status = send("POST", "http://127.0.0.1/processJson/", "{\"type\":\"getShiftStatus\"}");
        assertEquals(200, status.getStatusCode());
        // With no shift opened, the StandInRegister reports shift number 0 as closed.
        assertEquals("{\"shiftStatus\":{\"number\":0,\"state\":\"closed\"}}", text(status));
        assertEquals("application/json", status.getMimeType());

        String opened = text(send("POST", "http://127.0.0.1/openSession/", "{\"fio\":\"Иванов И.И.\",\"kassir_inn\":\"500100732259\"}"));
        assertEquals("{\"err\":false,\"errStr\":\"\",\"sessionOpened\":1}", opened);
        assertTrue(text(send("GET", "http://127.0.0.1/kkmdata/", null)).contains("\"sessionOpened\":true"));
        assertEquals("{\"err\":false,\"errStr\":\"\"}", text(send("POST", "http://127.0.0.1/xreport/", "{\"type\":\"reportX\"}")));
        String receipt = "{\"fio\":\"Иванов\",\"inn\":\"1\",\"checknumber\":\"1\",\"checktime\":\"\",\"shopname\":\"\",\"address\":\"\","
                + "\"items\":[{\"name\":\"Хлеб\",\"price\":\"40\",\"qty\":\"1\",\"pdf\":[]}]}";
        assertEquals("{\"err\":false,\"errStr\":\"\"}", text(send("POST", "http://127.0.0.1/print/", receipt)));
        // closeSession is sent without a body and, after the open above, answers sessionOpened 0.
        assertEquals("{\"err\":false,\"errStr\":\"\",\"sessionOpened\":0}", text(send("POST", "http://127.0.0.1/closeSession/", null)));

        // A request to any other address gets no answer, so the engine loads it itself.
        assertNull(send("GET", "https://retail-portal.example/index.php", null));
    }

    /**
     * Polls up to 100 times, 20 ms apart, about two seconds in all, until the answer is no longer
     * the in-progress text; the t parameter gives each poll a different URL.
     */
    private String resultOf(String uuid) throws Exception {
        for (int i = 0; i < 100; i++) {
            String answer = text(send("GET", "http://127.0.0.1/api/v2/requests/" + uuid + "?t=" + i, null));
            if (!answer.equals(FptrServiceRequest.inProgressString)) return answer;
            Thread.sleep(20);
        }
        throw new AssertionError("still in progress");
    }

    @Test
    public void queuedTasksAnswerReadyOrErrorByUuid() throws Exception {
        // Posting a task answers 201 at once, and its result is fetched later by uuid.
        assertEquals(201, send("POST", "http://127.0.0.1/api/v2/requests", "{\"uuid\":\"u1\",\"request\":[{\"type\":\"getShiftStatus\"}]}").getStatusCode());
        assertEquals("{\"results\":[{\"result\":{\"shiftStatus\":{\"number\":0,\"state\":\"closed\"}},\"errorDescription\":\"\",\"errorCode\":0,\"status\":\"ready\"}]}",
                resultOf("u1"));

        send("POST", "http://127.0.0.1/api/v2/requests", "{\"uuid\":\"u2\",\"request\":[{\"type\":\"closeShift\"}]}");
        // A register error comes back per step with status error, a null result and the register's
        // own code and text.
        assertEquals("{\"results\":[{\"result\":null,\"errorDescription\":\"Смена закрыта\",\"errorCode\":157,\"status\":\"error\"}]}",
                resultOf("u2"));

        // An unknown uuid answers 409.
        assertEquals(409, send("GET", "http://127.0.0.1/api/v2/requests/unknown?t=1", null).getStatusCode());
        // a body that is not a task reaches the engine as an unanswered request, not as an exception
        assertNull(send("POST", "http://127.0.0.1/api/v2/requests", "not json"));
    }

    @Test
    public void failedOrMissingServiceAnswersError() throws Exception {
        // Every processJson call on this service fails with a dead binder, and the task then ends
        // with an error status instead of staying in progress.
        activity = Host.start(new IFptrService.Stub() {
            public String processJson(String json) throws RemoteException { throw new DeadObjectException(); }
            public String getServiceVersion() { return ""; }
            public String getDriverVersion() { return ""; }
        }).get();
        send("POST", "http://127.0.0.1/api/v2/requests", "{\"uuid\":\"u3\",\"request\":[{\"type\":\"getShiftStatus\"}]}");
        assertTrue(resultOf("u3").contains("\"status\":\"error\""));

        // the driver service has not connected
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("ru.atol.drivers10.service.SERVICE");
        // The activity is built directly rather than through Host.start, so no binder is
        // registered for the bind and register calls answer 503.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(503, send("POST", "http://127.0.0.1/processJson/", "{\"type\":\"getShiftStatus\"}").getStatusCode());
    }
}
