// Stand-in: a plain fiscal register behind the ATOL driver service. It keeps a shift and counts
// receipts; each answer is computed from the task it gets.
package ru.atol.drivers10.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its shift and receipt counters in memory and answers from them and fixed values, while the
 * ATOL service hands each task to an attached register.
 */
public class StandInRegister extends IFptrService.Stub {
    private boolean shiftOpened = false;
    private int shiftNumber = 0;
    private int receiptNumber = 0;
    // the last receipt task it got, as it arrived
    public volatile String lastReceipt = "";

    @Override
    public String getServiceVersion() {
        // Gives a fixed string, where the ATOL service reports its own version.
        return "stand-in";
    }

    @Override
    public String getDriverVersion() {
        return "stand-in";
    }

    @Override
    public synchronized String processJson(String json) {
        try {
            JSONObject task = new JSONObject(json);
            String type = task.getString("type");
            JSONObject data = new JSONObject();
            switch (type) {
                case "getDeviceInfo":
                    data.put("deviceInfo", new JSONObject().put("modelName", "Stand-in register")
                            .put("serial", "00000000000001").put("ffdVersion", "1.2"));
                    return answer(0, "", data);
                case "getDeviceStatus":
                    data.put("deviceStatus", new JSONObject().put("paperPresent", true)
                            .put("shift", shiftOpened ? "opened" : "closed"));
                    return answer(0, "", data);
                case "getShiftStatus":
                    data.put("shiftStatus", new JSONObject().put("number", shiftNumber)
                            .put("state", shiftOpened ? "opened" : "closed"));
                    return answer(0, "", data);
                case "reportX":
                case "clearMarkingCodeValidationResult":
                    return answer(0, "", data);
                case "validateMarks":
                    JSONArray params = task.getJSONArray("params");
                    JSONArray results = new JSONArray();
                    for (int i = 0; i < params.length(); i++) {
                        // Any non-empty code counts as checked and valid here, and the code itself
                        // is never checked.
                        boolean hasCode = !params.getJSONObject(i).optString("imc").isEmpty();
                        results.put(new JSONObject().put("itemInfoCheckResult", new JSONObject()
                                .put("imcCheckFlag", hasCode).put("imcCheckResult", hasCode)));
                    }
                    return answer(0, "", results);
                case "openShift":
                    if (shiftOpened) return answer(156, "Смена уже открыта", data);
                    shiftOpened = true;
                    shiftNumber++;
                    receiptNumber = 0;
                    return answer(0, "", data);
                case "closeShift":
                    if (!shiftOpened) return answer(157, "Смена закрыта", data);
                    shiftOpened = false;
                    return answer(0, "", data);
                case "sell":
                case "sellReturn":
                    lastReceipt = json;
                    if (!shiftOpened) return answer(157, "Смена закрыта", data);
                    receiptNumber++;
                    data.put("receiptNumber", receiptNumber).put("total", task.getDouble("total"));
                    return answer(0, "", data);
                default:
                    return answer(1, "Неизвестный тип задания: " + type, data);
            }
        } catch (JSONException e) {
            return "{\"result\":{\"error\":2,\"description\":" + JSONObject.quote(e.getMessage()) + "},\"data\":{}}";
        }
    }

    private static String answer(int error, String description, Object data) throws JSONException {
        return new JSONObject().put("result", new JSONObject().put("error", error).put("description", description))
                .put("data", data).toString();
    }
}
