package run.halo.app.security.preauth;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The ways this program offers to reset a password.
 */
@Component
class PasswordResetAvailabilityProviders {

    private static final List<String> METHODS = List.of("phone");

    /**
     * The reset methods of this program, less the current one.
     */
    List<String> getOtherAvailableMethods(String current) {
        return METHODS.stream().filter(method -> !method.equals(current)).toList();
    }
}
