/*
 * Exposes a fiscal device driver service to page JavaScript. Each annotated method turns a JSON
 * request from the page into processJson calls on the IFptrService and returns a JSON string.
 * print hands the receipt to AtolKKMUtils.getJsonCheck, and the session and report calls reduce
 * the driver answer to an {err, errStr} object through parseAnswer. After printing and after
 * session changes, updateInfo queries the device again and caches a summary in strKKMResult, which
 * kkmData returns. Marking-code results are collected in processJson: codes from a validateMarks
 * request are queued in prepare, then paired by index with the answer's data array into
 * verifiedCodes, which print later puts into receipt positions.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import android.os.RemoteException;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.atol.drivers10.service.IFptrService;
import ru.ixtebex.business.ixtebex5.mobile.inject.WriteHandlingWebViewClient;

public class AtolKKMInterface extends KKMInterface{
    /**
     * Clears all cached strings, the counter and both marking-code collections, then queries the
     * device once so kkmData has a summary at once. fptr must not be null, since updateInfo calls
     * it before the constructor returns.
     */
    public AtolKKMInterface(IFptrService fptr) {
        super();
        mWebViewClient= null;
        strDeviceInfo="";
        strDeviceStatus="";
        strShiftStatus="";
        strKKMResult="";
        intCheckNumber=0;
        // Must be assigned before updateInfo below, which sends its queries through this service.
        fptrService = fptr;
        verifiedCodes.clear();
        prepare.clear();
        updateInfo();

    }
    @JavascriptInterface
    public String getKKMName(){
        return "atol";
    }
    @JavascriptInterface
    public String processJsonOriginal(String request){
        String jsonAnswer="";
        try {
            jsonAnswer = fptrService.processJson(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return jsonAnswer;
    }
    @JavascriptInterface
    public String processJson(String request){
        String result="";
        try {
            // Runs before the call, so the codes of a validateMarks request are already queued
            // when the answer arrives, and a clear request empties verifiedCodes.
            proceedRequestString(request);
            String jsonAnswer=fptrService.processJson(request);
            JSONObject answerObject = new JSONObject(jsonAnswer);
            // Runs only when codes were queued. It pairs them with the answer's data array and
            // then empties prepare.
            if (prepare.size()>0){proceedResultString(answerObject.toString());}
            if (answerObject.get("data") instanceof JSONObject){
                JSONObject joData = answerObject.getJSONObject("data");
                result=joData.toString();
            }else{
                if (answerObject.get("data") instanceof JSONArray){
                    JSONArray jaData = answerObject.getJSONArray("data");
                    result=jaData.toString();
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    @JavascriptInterface
    public String kkmData(){
        return strKKMResult;
    }
    @JavascriptInterface
    public String print(String request){
        String jsonAnswer = "";
        try {
            JSONObject checkObject = new JSONObject(request);
            JSONObject requestObject = AtolKKMUtils.getJsonCheck(checkObject, verifiedCodes);
            String requestResult = fptrService.processJson(requestObject.toString());
            JSONObject resultObject = parseAnswer(requestResult);
            if (!resultObject.getBoolean("err")){
                intCheckNumber++;
            }
            jsonAnswer = resultObject.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A remote failure is reported as an error object holding the exception text, so the
            // page always gets the {err, errStr} shape.
            jsonAnswer = getErrorObject(true, e.toString()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            jsonAnswer = getErrorObject(true, e.getMessage()).toString();
        }
        updateInfo();
        return jsonAnswer;
    }

    @JavascriptInterface
    public String openSession(String request){
        String result="";
        try {
            JSONObject requestObject = new JSONObject();
            JSONObject paramObject = new JSONObject(request);
            requestObject.put("type", "openShift");
            requestObject.put("operator",AtolKKMUtils.getOperatorObject(paramObject.getString("fio"),paramObject.getString("kassir_inn")));
            String jsonAnswer = fptrService.processJson(requestObject.toString());
            JSONObject resultObject = parseAnswer(jsonAnswer);
            if (resultObject.getBoolean("err")){
                resultObject.put("sessionOpened",0);
            }else{
                resultObject.put("sessionOpened",1);
                intCheckNumber=0;
            }
            result=resultObject.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateInfo();
        return result;
    }
    @JavascriptInterface
    public String xReport(String request){
        String result="";
        try {
            String jsonAnswer = fptrService.processJson(request);
            JSONObject resultObject = parseAnswer(jsonAnswer);
            result=resultObject.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    @JavascriptInterface
    public String closeSession(){
        String result="";
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("type", "closeShift");
            String jsonAnswer = fptrService.processJson(requestObject.toString());
            JSONObject resultObject = parseAnswer(jsonAnswer);
            if (resultObject.getBoolean("err")){
                resultObject.put("sessionOpened",1);
            }else{
                resultObject.put("sessionOpened",0);
                intCheckNumber=0;
            }
            result=resultObject.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateInfo();
        return result;
    }
    @JavascriptInterface
    public String convertean(String request){
        String jsonAnswer = "";
        try {
            jsonAnswer = fptrService.processJson(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return jsonAnswer;
    }
    @JavascriptInterface
    public String printean(String request){
        String jsonAnswer="";
        try {
            jsonAnswer =fptrService.processJson(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return jsonAnswer;
    }
    @JavascriptInterface
    public String xreport(String request){
        String result="";
        try {
            String jsonAnswer = fptrService.processJson(request);
            JSONObject resultObject = parseAnswer(jsonAnswer);
            result=resultObject.toString();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Reads result.error from the driver answer. A non-zero code gives {err:true, errStr:
     * result.description}, and zero gives {err:false, errStr:""}. For example,
     * {"result":{"error":0}} becomes {"err":false,"errStr":""}. A missing result member or field
     * throws JSONException, which every caller catches.
     */
    public JSONObject parseAnswer(String answer) throws JSONException {
        JSONObject o= new JSONObject(answer);
        JSONObject resultObject= o.getJSONObject("result");
        JSONObject returnObject;
        if (resultObject.getInt("error")!=0){
            returnObject=getErrorObject(true,resultObject.getString("description"));
        }else{
            returnObject=getErrorObject(false,"");
        }
        return returnObject;
    }
    /**
     * Builds the {err, errStr} shape returned by print, the session calls and the reports.
     */
    private JSONObject getErrorObject(boolean err, String errStr){
        JSONObject result = new JSONObject();
        try {
            result.put("err",err);
            result.put("errStr",errStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Makes three driver queries and merges chosen fields, plus the local check counter, into
     * strKKMResult. If a query throws, the strings already fetched or kept from earlier are parsed
     * instead. If any expected member is missing, strKKMResult keeps its previous value; the
     * initial empty strings fail to parse in the same way.
     */
    private void updateInfo(){
        try {
            strDeviceInfo = fptrService.processJson("{\"type\": \"getDeviceInfo\"}");
            strDeviceStatus = fptrService.processJson("{\"type\": \"getDeviceStatus\"}");
            strShiftStatus = fptrService.processJson("{\"type\": \"getShiftStatus\"}");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            JSONObject joDeviceInfo = new JSONObject(strDeviceInfo);
            joDeviceInfo = joDeviceInfo.getJSONObject("data");
            joDeviceInfo = joDeviceInfo.getJSONObject("deviceInfo");
            JSONObject joDeviceStatus = new JSONObject(strDeviceStatus);
            joDeviceStatus = joDeviceStatus.getJSONObject("data");
            joDeviceStatus = joDeviceStatus.getJSONObject("deviceStatus");
            JSONObject joShiftStatus = new JSONObject(strShiftStatus);
            joShiftStatus = joShiftStatus.getJSONObject("data").getJSONObject("shiftStatus");
            JSONObject joResult = new JSONObject();
            joResult.put("checkNumber", intCheckNumber);
            joResult.put("model", joDeviceInfo.get("modelName"));
            joResult.put("paper", joDeviceStatus.get("paperPresent"));
            joResult.put("serialNumber", joDeviceInfo.get("serial"));
            joResult.put("session", joShiftStatus.get("number"));
            // An expired shift counts as open. For example, shift "expired" gives sessionOpened
            // true and sessionExpired true, "opened" gives true and false, and any other value
            // gives false for both.
            joResult.put("sessionOpened", joDeviceStatus.get("shift").equals("opened") || joDeviceStatus.get("shift").equals("expired"));
            joResult.put("sessionExpired", joDeviceStatus.get("shift").equals("expired"));
            joResult.put("ffdVersion", joDeviceInfo.get("ffdVersion"));
            joResult.put("sigmaFlag", 1);
            strKKMResult = joResult.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private static String interceptHeader=null;
    private WriteHandlingWebViewClient mWebViewClient =null;
    /**
     * Binder through which every device command of this class is sent.
     */
    private IFptrService fptrService;
    private String strDeviceInfo="";
    private String strDeviceStatus="";
    private String strShiftStatus="";
    /**
     * Last summary built by updateInfo, returned unchanged by kkmData.
     */
    private String strKKMResult="";
    /**
     * Counts successful receipts since the last shift open or close, or since construction. It is
     * kept locally and never read from the device.
     */
    private int intCheckNumber=0;

    // marking code -> validation result returned by the device
    private Map<String,String> verifiedCodes = new HashMap<String, String>();
    // marking codes sent for validation, waiting for the device answer
    private List<String> prepare = new ArrayList<String>();
    /**
     * Decodes a base64 marking code as UTF-8. The queued code is then the plain string that
     * AtolKKMUtils looks up in verifiedCodes before encoding it again.
     */
    private String fromBase64(String value){
        byte[] resultArray = Base64.decode(value, Base64.DEFAULT);
        return  new String(resultArray,StandardCharsets.UTF_8);
    }
    /**
     * Pairs the i-th queued code with the i-th element of the answer's data array and stores that
     * element's JSON text. For example, codes A and B with data [x, y] give A→x and B→y. If data
     * is not an array or the answer does not parse, nothing is stored. prepare is emptied
     * afterwards.
     */
    private void proceedResultString(String result){
        try {
            JSONObject resultObject = new JSONObject(result);
            if (!(resultObject.get("data") instanceof JSONArray)){
                prepare.clear();
                return;
            }
            JSONArray resultArray = resultObject.getJSONArray("data");
            for (int i=0;i<resultArray.length();i++){
                verifiedCodes.put(prepare.get(i),resultArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prepare.clear();
    }
    /**
     * For validateMarks, queues the decoded imc of each params entry in order, so the indexes line
     * up with the answer array. For clearMarkingCodeValidationResult, it drops every stored
     * result. Other types change nothing, and a JSON error stops processing at that point.
     */
    private void proceedRequestString(String request){
        try {
            JSONObject requestObject = new JSONObject(request);
            if (requestObject.getString("type").equals("validateMarks")){
                JSONArray array = requestObject.getJSONArray("params");
                for (int i=0;i<array.length();i++){
                    String imcString = array.getJSONObject(i).getString("imc");
                    prepare.add(fromBase64(imcString));
                }
                return;
            }
            if (requestObject.getString("type").equals("clearMarkingCodeValidationResult")){
                verifiedCodes.clear();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



}
