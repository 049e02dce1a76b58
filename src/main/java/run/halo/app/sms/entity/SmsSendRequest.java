/*
 * Holds the target phone number and send type; chained setters, with type defaulting to login.
 */
package run.halo.app.sms.entity;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SmsSendRequest {

    public enum SendType {
        /*登录*/
        login,
        /*注册*/
        sign,
    }

    private String phoneNum;
    private SendType sendType = SendType.login;
}
