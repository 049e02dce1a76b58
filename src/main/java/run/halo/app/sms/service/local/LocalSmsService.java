/*
 * Sends nothing over the network: sendSms only writes the phone number and the code to the log at
 * info level, so codes can be read while debugging locally.
 */
package run.halo.app.sms.service.local;

import lombok.extern.slf4j.Slf4j;

import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Local service provider providing debugging function
 */
@Slf4j
public class LocalSmsService extends AbstractSmsService {

    public LocalSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        log.info("Phone Number:{},The Code:{}", phoneNum, code);
    }
}
