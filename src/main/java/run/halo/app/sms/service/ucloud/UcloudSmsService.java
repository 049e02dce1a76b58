/*
 * Sends one code to one phone number by posting a signed JSON request straight to the UCloud API
 * with OkHttp. sendSms puts the action, public key, project, number, template, signature content
 * and code into a string map. It signs that map with the private key through getSignature, adds
 * the result under Signature and posts the whole map as the body. A non-2xx HTTP status throws
 * with the raw body, and a 2xx reply whose RetCode is not zero throws with its Message.
 */
package run.halo.app.sms.service.ucloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.codec.digest.DigestUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.properties.UcloudSmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Ucloud service implementation, calling the signed HTTP API directly.
 */
public class UcloudSmsService extends AbstractSmsService {

    private static final String action = "SendUSMSMessage";

    private static final String baseUrl = "https://api.ucloud.cn";

    public UcloudSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        UcloudSmsProperties properties = this.properties.getUcloud();
        // The anonymous HashMap subclass captures phoneNum, code and the local properties, and the
        // ".0" keys index the first and only number and template parameter.
        Map<String, String> baseMap = new HashMap<>() {
            {
                put("Action", action);
                put("PublicKey", properties.getPublicKey());
                put("ProjectId", properties.getProjectId());
                put("PhoneNumbers.0", phoneNum);
                put("TemplateId", properties.getTemplateId());
                put("SigContent", properties.getSigContent());
                put("TemplateParams.0", code);
            }
        };
        // The signature must be computed before it is put in the map, since getSignature signs
        // every key present at the time of the call.
        String signature = getSignature(baseMap, properties.getPrivateKey());
        baseMap.put("Signature", signature);
        String ua =
            String.format("Java/%s Java-SDK/%s", System.getProperty("java.version"), "1.0.0");
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body =
            RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                JsonUtils.objectToJson(baseMap));
        Request request = new Request.Builder().header("User-Agent", ua)
            .url(baseUrl).post(body).build();
        okhttp3.Response response = okHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            Response resp =
                JsonUtils.jsonToObject(response.body().string(), Response.class);
            // RetCode deserializes into a primitive int, so a reply without that field leaves it
            // at 0 and is treated as success.
            if (resp.getRetCode() != 0) {
                throw new Exception(resp.getMessage());
            }
        } else {
            throw new Exception(response.body().string());
        }
    }

    /**
     * Builds the signing string by sorting the keys, appending each key followed by its value,
     * then appending the private key, and hex-encodes the SHA-1 digest of the result; for example,
     * {B=2, A=1} with key K gives "A1B2K".
     */
    private String getSignature(Map<String, String> params, String privateKey) {
        // sort by param key
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        String str = "";
        for (String key : keys) {
            str = str.concat(key).concat(params.get(key));
        }
        str = str.concat(privateKey);
        return formatBytes2HexString(DigestUtils.sha1(str));
    }

    private static String formatBytes2HexString(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02x writes two lowercase digits per byte and formats a negative byte from its
            // unsigned value (-1 gives "ff"), so a 20-byte SHA-1 becomes 40 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Data
    public static class Response {
        @JsonProperty("Action")
        private String action;
        @JsonProperty("Message")
        private String message;
        @JsonProperty("RetCode")
        private int retCode;
        @JsonProperty("SessionNo")
        private String sessionNo;
        @JsonProperty("UserId")
        private String userId;
    }

}
