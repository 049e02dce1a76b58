/*
 * Holds key pair, project, template and signature settings for sending SMS through UCloud.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class UcloudSmsProperties {
    private String publicKey;
    private String privateKey;
    private String projectId;
    private String templateId;
    private String sigContent;
}
