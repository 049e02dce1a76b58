package run.halo.app.security.authentication.phone;

import org.springframework.security.core.userdetails.UserDetails;

import reactor.core.publisher.Mono;

/**
 * Resolves a phone number to the user who signs in with it.
 */
public interface PhoneUserDetailsService {

    /**
     * The user who has the phone; an authentication error when nobody has it.
     */
    Mono<UserDetails> findByPhone(String phone);
}
