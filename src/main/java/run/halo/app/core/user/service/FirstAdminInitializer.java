/*
 * Makes sure the admin named by halo.admin.username exists once the application has started,
 * blocking until done. It fetches that user and, only when none is stored, creates one whose
 * display name is the username and whose password is the encoded halo.admin.password or, if blank,
 * a random 16-character alphanumeric one written to the log. A stored user is left unchanged, so a
 * later change to the password setting does not reach it.
 */
package run.halo.app.core.user.service;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Creates the first admin from the settings at start, when the store has no such user.
 */
@Slf4j
@Component
class FirstAdminInitializer {

    private final ReactiveExtensionClient client;

    private final PasswordEncoder passwordEncoder;

    private final String username;

    private final String password;

    FirstAdminInitializer(ReactiveExtensionClient client, PasswordEncoder passwordEncoder,
        @Value("${halo.admin.username}") String username,
        @Value("${halo.admin.password:}") String password) {
        this.client = client;
        this.passwordEncoder = passwordEncoder;
        this.username = username;
        this.password = password;
    }

    @EventListener(ApplicationStartedEvent.class)
    void createFirstAdmin() {
        client.fetch(User.class, username)
            .switchIfEmpty(Mono.defer(() -> {
                // Deferred, so this runs and a password is made and logged only when the fetch
                // comes back empty.
                var rawPassword = password;
                if (StringUtils.isBlank(rawPassword)) {
                    rawPassword = RandomStringUtils.secure().nextAlphanumeric(16);
                    log.info("No halo.admin.password set; the password of {} is: {}",
                        username, rawPassword);
                }
                var user = new User();
                // A new User has no metadata yet, so it must be set before the name is.
                user.setMetadata(new Metadata());
                user.getMetadata().setName(username);
                user.setSpec(new User.UserSpec());
                user.getSpec().setDisplayName(username);
                user.getSpec().setPassword(passwordEncoder.encode(rawPassword));
                return client.create(user);
            }))
            .block();
    }
}
