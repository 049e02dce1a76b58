/*
 * Names four SMS providers as lower-case constants, so name() gives values such as "aliyun".
 */
package run.halo.app.sms.constant;

public enum SmsProvider {
    aliyun,
    tencent,
    local,
    ucloud,
}
