/*
 * Converts the page's check JSON into the driver's receipt request. getJsonCheck builds header
 * text lines, one or more positions per item, optional closing QR-code and signature lines, and a
 * single payment for the item total. Positions come from getJsonCheckPositionItem, which splits an
 * item that carries marking codes into one position of quantity one per code, and attaches any
 * validation result stored for that code. The other helpers read optional fields with defaults and
 * build small text, barcode, operator and payment objects.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import android.util.Base64;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtolKKMUtils {

    /**
     * Encodes a plain marking code for the imc field of a position. This reverses the decoding
     * AtolKKMInterface applies to validateMarks requests.
     */
    private static String toBase64(String value) {
        return Base64.encodeToString(value.getBytes(),Base64.DEFAULT);
    }

    /**
     * Optional string field: the default is used only when the key is absent.
     */
    public static String getJsonStringField(JSONObject originalItem, String fieldName, String defaultValue) throws JSONException {
        if (originalItem.has(fieldName)){
            return originalItem.getString(fieldName);
        }else{
            return defaultValue;
        }
    }
    /**
     * Optional integer field: the default is used only when the key is absent.
     */
    public static Integer getJsonIntegerField(JSONObject originalItem, String fieldName,Integer defaultValue) throws JSONException {
        if (originalItem.has(fieldName)){
            return originalItem.getInt(fieldName);
        }else{
            return defaultValue;
        }
    }
    /**
     * Replaces every double quote in a name with a single quote, so Tea "Green" becomes Tea
     * 'Green'.
     */
    public static String ReplaceQuote(String value){
        return value.replaceAll("\"","'");
    }
    /**
     * Line total from the string fields price and qty; "12.5" and "2" give 25.0. A non-numeric
     * value throws NumberFormatException, not JSONException.
     */
    public static double getItemAmount(JSONObject originalItem) throws JSONException {
        double price=Double.parseDouble(originalItem.getString("price"));
        double quantity=Double.parseDouble(originalItem.getString("qty"));
        return price*quantity;
    }
    /**
     * Sums the item totals using each item's original qty, not the split positions. An empty array
     * gives 0.
     */
    public static double getItemsAmount(JSONArray originalItems) throws JSONException {
        double result=0;
        for (int i = 0;i<originalItems.length();i++){
            result=result+getItemAmount(originalItems.getJSONObject(i));
        }
        return result;
    }
    public static JSONObject getOperatorObject(String name,String vatin){
        JSONObject result = new JSONObject();
        try {
            result.put("name",name);
            result.put("vatin",vatin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static JSONObject getPaymentObject(String type,Double sum){
        JSONObject result = new JSONObject();
        try {
            result.put("type",type);
            result.put("sum",sum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * With a negative index, builds one position for the whole item with no code. With index >= 0,
     * it takes the index-th code from pdf and returns null once index reaches the code count,
     * which ends the loop in getJsonCheck. For example, three codes give positions for 0, 1 and 2,
     * then null at 3.
     */
    public static JSONObject getJsonCheckPositionItem(JSONObject originalItem, int index, Map<String, String> verifiedCodes) throws JSONException {
        JSONObject result = new JSONObject();
        String imc="";
        int pdfSize=0;
        try {
            if (index>=0){
                pdfSize = originalItem.getJSONArray("pdf").length();
                if (originalItem.getJSONArray("pdf").length()<=index){
                    return null;
                }else{
                    imc = originalItem.getJSONArray("pdf").getString(index);
                }
            }

            double price = Double.parseDouble(originalItem.getString("price"));
            double quantity = Double.parseDouble(originalItem.getString("qty"));
            result.put("type","position");
            result.put("paymentMethod","fullPrepayment");
            result.put("price",price);
            // each marking code is printed as a separate position of one unit
            if (pdfSize>0){quantity=1;}
            result.put("quantity",quantity);
            // With codes, each position's amount is one unit's price. For example, price 50, qty 3
            // and three codes give three positions of amount 50.
            result.put("amount",quantity*price);
            result.put("name",ReplaceQuote(originalItem.getString("name")));
            result.put("measurementUnit",AtolKKMUtils.getJsonStringField(originalItem,"unit","шт."));
            JSONObject jsonObjTax = new JSONObject();
            jsonObjTax.put("type",AtolKKMUtils.getJsonStringField(originalItem,"nalog","18"));
            result.put("tax",jsonObjTax);
            // A position with no code, from a negative index or an empty code string, gets no
            // imcParams.
            if (!imc.isEmpty()){

                JSONObject jsonimcParams = new JSONObject();
                jsonimcParams.put("imcType","auto");
                jsonimcParams.put("imc",toBase64(imc));
                jsonimcParams.put("itemEstimatedStatus","itemDryForSale");
                jsonimcParams.put("imcModeProcessing",0);

                // Attaches the stored validation answer for this exact code. The stored text must
                // be a JSON object holding itemInfoCheckResult, or this line throws.
                if (verifiedCodes.containsKey(imc)){
                    String value = verifiedCodes.get(imc);
                    JSONObject verifiedObject= new JSONObject(value);
                    jsonimcParams.put("itemInfoCheckResult",verifiedObject.getJSONObject("itemInfoCheckResult"));
                }
                result.put("imcParams",jsonimcParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown so getJsonCheck fails and print reports the error to the page.
            throw e;
        }
        return result;
    }

    public static JSONObject getJsonCheckTextItem(String text){
        JSONObject result = new JSONObject();
        try {
            result.put("type","text");
            result.put("text",text);
            result.put("alignment","left");
            result.put("font",0);
            result.put("doubleWidth",false);
            result.put("doubleHeight",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static JSONObject getJsonCheckBarcodeItem(String text){
        JSONObject result = new JSONObject();
        try {
            result.put("type","barcode");
            result.put("barcodeType","QR");
            result.put("alignment","center");
            result.put("barcode",text);
            result.put("scale",6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Requires fio, inn, checknumber, checktime, shopname, address and items, and each item needs
     * a pdf array. A missing or 0 selltype makes a sale; any other value makes a return. A missing
     * required field throws JSONException, which print turns into an error result.
     */
    public static JSONObject getJsonCheck(JSONObject checkObject, Map<String, String> verifiedCodes) throws JSONException {
        JSONObject result = new JSONObject();

        JSONArray preItems = new JSONArray();
        JSONArray items = new JSONArray();
        JSONArray postItems = new JSONArray();
        try {
            Integer checkReturn = AtolKKMUtils.getJsonIntegerField(checkObject,"selltype",0);
            result.put("type",(checkReturn)==0?"sell":"sellReturn");
            result.put("operator", getOperatorObject(checkObject.getString("fio"),checkObject.getString("inn")));
            preItems.put(getJsonCheckTextItem("Кассовый чек №"+checkObject.getString("checknumber")));
            preItems.put(getJsonCheckTextItem(checkObject.getString("checktime")));
            preItems.put(getJsonCheckTextItem("ИНН "+checkObject.getString("inn")));
            preItems.put(getJsonCheckTextItem(checkObject.getString("shopname")));
            preItems.put(getJsonCheckTextItem(checkObject.getString("address")));

            JSONArray checkItems = checkObject.getJSONArray("items");

            for (int i = 0;i<checkItems.length();i++){
                // An item with codes starts at index 0 and loops until null. An item with an empty
                // pdf starts at -1: that call builds one position, and the next call at index 0
                // finds no code and returns null. So the item gives exactly one position.
                int index=checkItems.getJSONObject(i).getJSONArray("pdf").length()>0?0:-1;
                JSONObject checkItem = getJsonCheckPositionItem(checkItems.getJSONObject(i),index,verifiedCodes);
                while (checkItem!=null) {
                    items.put(checkItem);
                    index++;
                    checkItem = getJsonCheckPositionItem(checkItems.getJSONObject(i),index,verifiedCodes);
                }
            }

            // The QR link and signature lines are added only on sales, not on returns.
            if (checkReturn==0){
                if (checkObject.has("qrlink")){
                    postItems.put(getJsonCheckBarcodeItem(checkObject.getString("qrlink")));
                    postItems.put(getJsonCheckTextItem("_______________________________________"));
                    postItems.put(getJsonCheckTextItem(checkObject.getString("qrlink")));
                }


                if (checkObject.has("sign")){
                    postItems.put(getJsonCheckTextItem("_______________________________________"));
                    postItems.put(getJsonCheckTextItem(checkObject.getString("sign")));
                }

            }
            // The payment and total use each item's price times its original qty.
            double allAmount = getItemsAmount(checkItems);

            JSONArray payments = new JSONArray();
            // A missing cash field or 1 pays in cash; any other value pays electronically.
            Integer cash = getJsonIntegerField(checkObject,"cash",1);
            if (cash==1){
                payments.put(getPaymentObject("cash",allAmount));
            }else{
                payments.put(getPaymentObject("electronically",allAmount));
            }
            result.put("preItems",preItems);
            result.put("items",items);
            // postItems is sent only when it is not empty.
            if (postItems.length()>0){
                result.put("postItems",postItems);
            }
            result.put("payments",payments);
            result.put("total",allAmount);
            // Validation on the device is off. Results gathered earlier through validateMarks are
            // placed in each position instead.
            result.put("validateMarkingCodes", false);


        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }

}
