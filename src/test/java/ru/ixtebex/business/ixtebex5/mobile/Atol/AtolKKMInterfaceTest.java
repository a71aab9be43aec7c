/*
 * Gets the object the main activity exposes to the page as kkmInterface, with a StandInRegister
 * bound as the driver service. Its methods are called with the JSON strings a page would pass. The
 * tests cover opening and closing a session and turning a portal receipt into a sell document with
 * marking-code validation. They also cover building a return and the error answers for a closed
 * shift or an incomplete item. Assertions read the document the register last received from
 * register.lastReceipt.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.atol.drivers10.service.StandInRegister;
import ru.ixtebex.business.ixtebex5.mobile.Host;

// kkmInterface, called as the page's scripts call it
@RunWith(RobolectricTestRunner.class)
public class AtolKKMInterfaceTest {
    /**
     * Two items: the first costs 10.5 for quantity 2, with two marking codes, a tax type and a
     * quoted name; the second costs 40 for half a unit, with no codes and no tax type.
     */
    private static final String RECEIPT = "{\"fio\":\"Иванов И.И.\",\"inn\":\"500100732259\",\"checknumber\":\"7\",\"checktime\":\"01.12.2026 10:00\","
            + "\"shopname\":\"Магазин\",\"address\":\"Москва\",\"qrlink\":\"https://check.example/7\",\"sign\":\"Спасибо\",\"items\":["
            + "{\"name\":\"Молоко \\\"Луг\\\"\",\"price\":\"10.5\",\"qty\":\"2\",\"nalog\":\"vat20\",\"pdf\":[\"010460\",\"010461\"]},"
            + "{\"name\":\"Хлеб\",\"price\":\"40\",\"qty\":\"0.5\",\"pdf\":[]}]}";
    private final StandInRegister register = new StandInRegister();
    private AtolKKMInterface kkm;

    @Before
    public void start() {
        // JUnit makes a new test instance per test, so each test gets a fresh register and
        // activity and no session or validation state carries over.
        kkm = (AtolKKMInterface) shadowOf(Host.webView(Host.start(register).get())).getJavascriptInterface("kkmInterface");
    }

    @Test
    public void sessionOpensAndClosesAndShowsInKkmData() throws Exception {
        assertEquals("atol", kkm.getKKMName());
        // openSession answers sessionOpened 1 on success.
        assertEquals(1, new JSONObject(kkm.openSession("{\"fio\":\"Иванов И.И.\",\"kassir_inn\":\"500100732259\"}")).getInt("sessionOpened"));
        JSONObject data = new JSONObject(kkm.kkmData());
        assertTrue(data.getBoolean("sessionOpened"));
        assertEquals(1, data.getInt("session"));
        assertEquals(0, new JSONObject(kkm.closeSession()).getInt("sessionOpened"));
        assertFalse(new JSONObject(kkm.kkmData()).getBoolean("sessionOpened"));
        // Closing when no session is open answers sessionOpened 1 rather than 0.
        assertEquals(1, new JSONObject(kkm.closeSession()).getInt("sessionOpened"));
    }

    private static String base64(String code) {
        // Marking codes reach validateMarks as Base64 of their UTF-8 bytes in the imc field.
        return Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void printSellsOnePositionPerMarkingCodeWithItsValidation() throws Exception {
        kkm.openSession("{\"fio\":\"Иванов И.И.\",\"kassir_inn\":\"500100732259\"}");
        // Validating the first code of the first item stores a result that print later attaches to
        // that code's position.
        String validated = kkm.processJson("{\"type\":\"validateMarks\",\"params\":[{\"imc\":\"" + base64("010460") + "\"}]}");
        assertEquals(1, new JSONArray(validated).length());

        assertFalse(new JSONObject(kkm.print(RECEIPT)).getBoolean("err"));
        JSONObject sell = new JSONObject(register.lastReceipt);
        assertEquals("sell", sell.getString("type"));
        JSONArray items = sell.getJSONArray("items");
        // The 2-unit item with two codes becomes two 1-unit positions, one per code, and the
        // uncoded item adds one more: 3 in all.
        assertEquals(3, items.length());
        JSONObject marked = items.getJSONObject(0).getJSONObject("imcParams");
        // Only the validated code's position carries the stored itemInfoCheckResult; the second
        // code's position has imcParams without it.
        assertEquals(new JSONArray(validated).getJSONObject(0).getJSONObject("itemInfoCheckResult").toString(),
                marked.getJSONObject("itemInfoCheckResult").toString());
        assertFalse(items.getJSONObject(1).getJSONObject("imcParams").has("itemInfoCheckResult"));
        assertEquals(1, items.getJSONObject(1).getDouble("quantity"), 0);
        // Double quotes in names are replaced by single quotes.
        assertEquals("Молоко 'Луг'", items.getJSONObject(1).getString("name"));
        assertFalse(items.getJSONObject(2).has("imcParams"));
        // The uncoded item keeps its quantity: 40 times 0.5 gives an amount of 20.
        assertEquals(20, items.getJSONObject(2).getDouble("amount"), 1e-9);
        // The item's nalog value becomes the position's tax type.
        assertEquals("vat20", items.getJSONObject(0).getJSONObject("tax").getString("type"));
        JSONObject payment = sell.getJSONArray("payments").getJSONObject(0);
        assertEquals("cash", payment.getString("type"));
        // The cash payment equals the receipt total: 2 × 10.5 + 40 × 0.5 = 21 + 20 = 41.
        assertEquals(41, payment.getDouble("sum"), 1e-9);
        assertEquals(5, sell.getJSONArray("postItems").length());

        // Clearing the stored validation results makes the next print send the first code's
        // position without a check result.
        kkm.processJson("{\"type\":\"clearMarkingCodeValidationResult\"}");
        kkm.print(RECEIPT);
        assertFalse(new JSONObject(register.lastReceipt).getJSONArray("items").getJSONObject(0).getJSONObject("imcParams").has("itemInfoCheckResult"));
    }

    @Test
    public void returnPaidElectronicallyIsASellReturnWithoutPostItems() throws Exception {
        // selltype 1 makes a return and cash 0 an electronic payment; getJsonCheck is called
        // directly with an empty map, so no session is needed.
        JSONObject check = new JSONObject(RECEIPT).put("selltype", 1).put("cash", 0);
        JSONObject sellReturn = AtolKKMUtils.getJsonCheck(check, new HashMap<String, String>());
        assertEquals("sellReturn", sellReturn.getString("type"));
        assertEquals("electronically", sellReturn.getJSONArray("payments").getJSONObject(0).getString("type"));
        // The return document has no postItems at all.
        assertFalse(sellReturn.has("postItems"));
    }

    @Test
    public void printAnswersErrorForClosedShiftOrIncompleteCheck() throws Exception {
        // No session was opened in this test, so printing fails with the closed-shift text.
        JSONObject answer = new JSONObject(kkm.print(RECEIPT));
        assertTrue(answer.getBoolean("err"));
        assertEquals("Смена закрыта", answer.getString("errStr"));

        JSONObject nameless = new JSONObject(RECEIPT);
        nameless.getJSONArray("items").getJSONObject(1).remove("name");
        // A missing field comes back as the JSONException message in errStr.
        assertEquals("No value for name", new JSONObject(kkm.print(nameless.toString())).getString("errStr"));
    }
}
