/*
 * Aliyun SMS settings; Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class AliyunSmsProperties {
    private String accessKeyId;
    private String accessKeySecret;
    private String signName;
    private String templateCode;
}
