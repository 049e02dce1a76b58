/*
 * Groups SMS settings: an enable flag, the provider (local by default), timeout 300, code length
 * 6, and one block per vendor.
 */
package run.halo.app.sms.properties;

import lombok.Data;

import run.halo.app.sms.constant.SmsProvider;

@Data
public class SmsProperties {
    private boolean enable;
    private SmsProvider provider = SmsProvider.local;
    private Integer timeout = 300;
    private Integer codeLength = 6;
    private AliyunSmsProperties aliyun;
    private TencentSmsProperties tencent;
    private UcloudSmsProperties ucloud;
}
