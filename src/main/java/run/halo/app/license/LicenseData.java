/*
 * Licence details: its annotations and whether it is offline.
 */
package run.halo.app.license;

import java.util.Map;

import lombok.Data;

@Data
public class LicenseData {

    private Map<String, String> annotations;

    private boolean offline;
}
