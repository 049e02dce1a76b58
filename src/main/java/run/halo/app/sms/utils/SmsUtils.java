/*
 * Holds static SMS helpers: a phone-number check, a random digit-code generator, and a locale
 * lookup that falls back to the JVM default. The enum has no constants, so it cannot be
 * instantiated.
 */
package run.halo.app.sms.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.web.server.ServerWebExchange;

public enum SmsUtils {
    ;

    /**
     * A mainland China mobile number, with or without the 86 prefix.
     */
    private static final Pattern PHONE = Pattern.compile("^(?:(?:\\+|00)86)?1[3-9]\\d{9}$");

    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * A code of the given number of random digits.
     */
    public static String generateTokenCode(int length) {
        var code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit is drawn independently from 0 to 9, so codes may start with zero. A
            // length of 0 gives "", and a negative length throws from the StringBuilder
            // constructor.
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    public static Locale getLocale(ServerWebExchange exchange) {
        var locale = exchange.getLocaleContext().getLocale();
        // The exchange's locale context can yield null when no locale was resolved, so the JVM
        // default is used instead.
        return locale == null ? Locale.getDefault() : locale;
    }
}
