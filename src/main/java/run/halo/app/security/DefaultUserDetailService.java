/*
 * Both lookups turn a stored user into login details the same way and skip users marked for
 * deletion; by name a missing or deleted user gives an empty result, by phone it gives an error.
 */
package run.halo.app.security;

import static java.lang.Boolean.TRUE;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.security.authentication.phone.PhoneUserDetailsService;

/**
 * The users of the store, for password and phone login.
 */
@Component
class DefaultUserDetailService implements ReactiveUserDetailsService, PhoneUserDetailsService {

    private final ReactiveExtensionClient client;

    DefaultUserDetailService(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<UserDetails> findByUsername(String username) {
        return client.fetch(User.class, username)
            .filter(user -> !ExtensionUtil.isDeleted(user))
            .map(DefaultUserDetailService::toUserDetails);
    }

    @Override
    public Mono<UserDetails> findByPhone(String phone) {
        // Both queries must match: the phone equals the given one and no deletion timestamp is
        // set.
        var options = ListOptions.builder()
            .andQuery(QueryFactory.equal("spec.phone", phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        // With several users sharing the phone the newest wins, ties broken by name; with none,
        // the error is a BadCredentialsException, an AuthenticationException that
        // PhoneVerificationService turns into not found, with the phone in its cause.
        return client.listAll(User.class, options, ExtensionUtil.defaultSort())
            .next()
            .map(DefaultUserDetailService::toUserDetails)
            .switchIfEmpty(Mono.error(() -> new BadCredentialsException(
                "No user has the phone", new UsernameNotFoundException(phone))));
    }

    private static UserDetails toUserDetails(User user) {
        var spec = user.getSpec();
        // A missing password becomes empty text, only TRUE disables the user, and every user gets
        // the single authority ROLE_USER.
        return org.springframework.security.core.userdetails.User
            .withUsername(user.getMetadata().getName())
            .password(spec.getPassword() == null ? "" : spec.getPassword())
            .disabled(TRUE.equals(spec.getDisabled()))
            .authorities("ROLE_USER")
            .build();
    }
}
