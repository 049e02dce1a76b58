package run.halo.app.sms.service;

import run.halo.app.sms.properties.SmsProperties;

/**
 * A provider that sends a code to a phone.
 */
public abstract class AbstractSmsService {

    protected final SmsProperties properties;

    protected AbstractSmsService(SmsProperties properties) {
        this.properties = properties;
    }

    public abstract void sendSms(String phoneNum, String code) throws Exception;
}
