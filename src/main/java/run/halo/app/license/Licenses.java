package run.halo.app.license;

/**
 * Holds the licence manager once the program is ready.
 */
public enum Licenses {
    ;

    private static volatile LicenseManager licenseManager;

    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    static void setLicenseManager(LicenseManager manager) {
        licenseManager = manager;
    }
}
