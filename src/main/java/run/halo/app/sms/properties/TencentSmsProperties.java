/*
 * Tencent Cloud SMS settings as a Lombok data class with generated accessors, equality and
 * toString.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class TencentSmsProperties {
    private String secretId;
    private String secretKey;
    private String region;
    private String appId;
    private String signName;
    private String templateId;
}
