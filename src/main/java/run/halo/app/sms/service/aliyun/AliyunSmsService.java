/*
 * Sends one code through the Aliyun SMS API, using the access key, sign name and template code
 * from the Aliyun section of the shared SmsProperties. Each call builds a new client against the
 * fixed endpoint and sends a single request. Any reply code other than OK becomes an Exception
 * that carries the reply's message.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.teaopenapi.models.Config;

import java.util.Map;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.AliyunSmsProperties;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Aliyun service implementation, sending the code as the template parameter {@code code}.
 */
public class AliyunSmsService extends AbstractSmsService {

    private static final String ENDPOINT = "dysmsapi.aliyuncs.com";

    public AliyunSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        AliyunSmsProperties smsProperties = properties.getAliyun();
        Config config = new Config()
            .setAccessKeyId(smsProperties.getAccessKeyId())
            .setAccessKeySecret(smsProperties.getAccessKeySecret())
            .setEndpoint(ENDPOINT);
        // A new client is built on every call, so credential changes in the properties take effect
        // on the next send.
        Client client = new Client(config);
        SendSmsRequest request = new SendSmsRequest()
            .setPhoneNumbers(phoneNum)
            .setSignName(smsProperties.getSignName())
            .setTemplateCode(smsProperties.getTemplateCode())
            .setTemplateParam(JsonUtils.objectToJson(Map.of("code", code)));
        var body = client.sendSms(request).getBody();
        // The comparison ignores case, and a null reply code fails it, so that case throws as
        // well.
        if (!"OK".equalsIgnoreCase(body.getCode())) {
            throw new Exception(body.getMessage());
        }
    }
}
