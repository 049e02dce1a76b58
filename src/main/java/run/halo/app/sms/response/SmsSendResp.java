/*
 * The result of a send, an Integer code and a message, created through Lombok's builder.
 */
package run.halo.app.sms.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SmsSendResp {
    private Integer code;
    private String message;
}
