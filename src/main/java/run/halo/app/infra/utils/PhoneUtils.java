package run.halo.app.infra.utils;

public enum PhoneUtils {
    ;

    /**
     * Keeps the first three and last four digits: 138****8000.
     */
    public static String maskMobilePhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "*".repeat(phone.length() - 7)
            + phone.substring(phone.length() - 4);
    }
}
