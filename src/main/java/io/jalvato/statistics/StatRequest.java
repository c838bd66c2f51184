/*
 * Builds POST requests to the statistics endpoint for JalvaTo.appId, assembling the JSON body in
 * the inherited param field. Callers construct one with an event category and client data. They
 * may merge extra values with setParameter or setAdditionalData, and then call setDefaultParams,
 * which writes the required fields in one of two formats chosen by the request type. Default
 * fields overwrite same-named keys, except eventType and additionalData, which keep any value set
 * earlier.
 */
package io.jalvato.statistics;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.TransactionStore;
import io.jalvato.networking.ABRequest;
import io.jalvato.networking.Param;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request Class for Statistics
 */
public class StatRequest extends ABRequest {

    /**
     * BASIC fills transactionId with the stored transaction id; SIMPLELINK fills it with the
     * simple-link token and also adds AdvertisingID.
     */
    public enum StatRequestType{BASIC,SIMPLELINK};

    private StatRequestType statType = StatRequestType.BASIC;

    private int eventCategory;
    private Param clientData;

    /**
     * 통계 서버로 보낼 POST 요청을 만듭니다.
     */
    public StatRequest(int eventCategory, Param clientData) {
        // The endpoint is read here at construction, so setConstantsToDevelop must run before a
        // request is built for it to take effect.
        super("POST", Constants.getStatsEndpoint() + JalvaTo.appId);

        this.eventCategory = eventCategory;
        this.clientData = clientData;
    }


    public StatRequest(int eventCategory, Param clientData, StatRequestType type) {
        super("POST", Constants.getStatsEndpoint() + JalvaTo.appId);
        this.statType = type;
        this.eventCategory = eventCategory;
        this.clientData = clientData;
    }


    /**
     * 추가적 데이버를 추가 함.
     *
     * @param additionalData 추가 데이터
     */
    public StatRequest setAdditionalData(Param additionalData) {
        try {
            if(param== null){
                param = new JSONObject();
            }
            // additionalData must be non-null; a JSONException from put is swallowed and the
            // request is returned as it was.
            param.put("additionalData", additionalData.toJson());
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * 서버 전송을 위한 Formatting 을 위해 해야하는 MUST have요소 추가.
     */
    public StatRequest setDefaultParams() {
        if(this.statType == StatRequestType.BASIC){
            fillDefaultParam();
        } else {
            fillSimpleLinkDefaultParam();
        }
        return this;
    }

    /**
     * 기존 param이 있으면 새 param의 값을 병합합니다.
     *
     * @param param : request에 추가될 param 입니다.
     */
    @Override
    public StatRequest setParameter(Param param) {
        // The incoming values overwrite existing keys one at a time; an exception mid-merge stops
        // silently, keeping the keys already copied.
        if (this.param != null) {
            try {
                JSONObject json = param.toJson();
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    this.param.put(key, json.get(key));
                }

            } catch (Exception e) {

            }
        } else {
            // With no body yet, the new param's JSON becomes the whole body.
            this.param = param.toJson();
        }
        return this;
    }

    // PARAM FORMATTING
    private void fillDefaultParam() {
        try {
            if(param== null){
                param = new JSONObject();
            }

            param.put("checkFunctionality", 0)
                    .put("sdkVersion", "M_A_v" + Constants.VERSION)
                    .put("transactionId", TransactionStore.getTransactionId())
                    .put("eventCategory", eventCategory)
                    .put("clientData", clientData.toJson())
                    .put("originUrl", 0);


             // eventType falls back to 0 only when setParameter has not already set it, as view
             // and trace do.
             if (!param.has("eventType")){
                param.put("eventType", 0);
            }
            if (!param.has("additionalData")) {
                param.put("additionalData", new Param().toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void fillSimpleLinkDefaultParam() {
        try {
            if(param== null){
                param = new JSONObject();
            }

            param.put("checkFunctionality", 0)
                    .put("sdkVersion", "M_A_v" + Constants.VERSION)
                    .put("transactionId", TransactionStore.getSimplelinkToken())
                    .put("eventCategory", eventCategory)
                    .put("clientData", clientData.toJson())
                    .put("originUrl", 0)
                    .put("AdvertisingID", DeviceInfo.getGAID());


            if (!param.has("eventType")){
                param.put("eventType", 0);
            }
            if (!param.has("additionalData")) {
                param.put("additionalData", new Param().toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void callAsync(Callback callback){
        super.callAsync(callback);
    }


}
