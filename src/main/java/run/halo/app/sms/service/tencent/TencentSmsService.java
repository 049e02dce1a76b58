/*
 * Sends one verification code to one phone number through the Tencent Cloud SendSms action, using
 * the SDK's generic CommonClient. Each call builds a fresh credential, HTTP profile and client
 * from the Tencent properties held by the base class. It then posts a JSON parameter map and
 * parses the JSON reply into the nested SmsResponse, Response and SendStatusSet classes. The first
 * per-number status whose code is not "ok" (ignoring case) is raised as an exception carrying that
 * status's message.
 */
package run.halo.app.sms.service.tencent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tencentcloudapi.common.CommonClient;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.properties.TencentSmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Tencent service implementation
 */
@Slf4j
public class TencentSmsService extends AbstractSmsService {

    public TencentSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        TencentSmsProperties smsProperties = properties.getTencent();
        Credential cred = new Credential(smsProperties.getSecretId(), smsProperties.getSecretKey());
        HttpProfile httpProfile = new HttpProfile();
        httpProfile.setEndpoint("sms.tencentcloudapi.com");
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        // The service name and version string choose which SMS API version the generic client
        // calls, and the region comes from the properties.
        CommonClient client = new CommonClient("sms", "2021-01-11", cred,
            smsProperties.getRegion(), clientProfile);
        // build params
        Map<String, Object> params = new HashMap<>();
        // PhoneNumberSet and TemplateParamSet are single-element sets, so exactly one number
        // receives the code as its only template parameter.
        params.put("PhoneNumberSet", Collections.singleton(phoneNum));
        params.put("SmsSdkAppId", smsProperties.getAppId());
        params.put("SignName", smsProperties.getSignName());
        params.put("TemplateId", smsProperties.getTemplateId());
        params.put("TemplateParamSet", Collections.singleton(code));
        String resp = client.call("SendSms", JsonUtils.objectToJson(params));
        SmsResponse smsResponse = JsonUtils.jsonToObject(resp, SmsResponse.class);
        // If the reply, its Response or its status list is null or empty, the method returns
        // normally without raising anything.
        if (!ObjectUtils.isEmpty(smsResponse) && !ObjectUtils.isEmpty(
            smsResponse.getResponse()) && !CollectionUtils.isEmpty(
            smsResponse.getResponse().getSendStatusSet())) {
            for (SendStatusSet sendStatusSet : smsResponse.getResponse().getSendStatusSet()) {
                // "Ok" and "OK" both count as success, and the loop stops at the first entry with
                // any other code.
                if (!sendStatusSet.getCode().equalsIgnoreCase("ok")) {
                    throw new Exception(sendStatusSet.getMessage());
                }
            }
        }
    }

    /**
     * Top-level JSON envelope, because the reply nests all of its fields under a "Response" key.
     */
    @Data
    public static class SmsResponse {
        @JsonProperty("Response")
        private Response response;
    }

    @Data
    public static class Response {
        @JsonProperty("RequestId")
        private String requestId;
        @JsonProperty("SendStatusSet")
        private List<SendStatusSet> sendStatusSet;
    }

    @Data
    public static class SendStatusSet {
        // The serial number of the message.
        @JsonProperty("SerialNo")
        private String serialNo;
        // Mobile number in E.164 standard
        @JsonProperty("PhoneNumber")
        private String phoneNumber;
        // Billing unit for a text message.
        @JsonProperty("Fee")
        private Integer fee;
        @JsonProperty("SessionContext")
        private String sessionContext;
        // Sending status code, "Ok" on success.
        @JsonProperty("Code")
        private String code;
        // The description of the error code for sending a message.
        @JsonProperty("Message")
        private String message;
        // The ISO code of a country/region.
        @JsonProperty("IsoCode")
        private String isoCode;
    }

}
