/*
 * Each test class starts the whole program on a random port with the test profile and gets the web
 * client, the store, the encoder and the message source injected. Users are written straight into
 * the store with one known password. They are then signed in through the real form login, so the
 * session and CSRF cookies are the ones the server sets. A SignedIn value adds those cookies and
 * the token header to later requests, and sentCode reads a code back from the store.
 */
package run.halo.app;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.extension.SmsCodeRecord;

/**
 * The started program, with the users a test makes and signs in as.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class AbstractIntegrationTest {

    protected static final String PASSWORD = "user-password";

    @Autowired
    protected WebTestClient webClient;

    @Autowired
    protected ReactiveExtensionClient client;

    @Autowired
    protected PasswordEncoder passwordEncoder;

    @Autowired
    protected MessageSource messageSource;

    protected User createUser(String name, String phone) {
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setPhone(phone);
        user.getSpec().setPassword(passwordEncoder.encode(PASSWORD));
        // block waits for the insert, so the user exists before a test signs in; the store keeps
        // the encoded password, not PASSWORD.
        return client.create(user).block();
    }

    /**
     * Signs in at /login and returns the session cookie and the CSRF token that the server set.
     */
    protected SignedIn signIn(String name) {
        // Both cookies are taken from this one response: the session made at sign-in and the token
        // cookie written after the CSRF filter.
        var cookies = webClient.post().uri("/login")
            .body(BodyInserters.fromFormData("username", name).with("password", PASSWORD))
            .exchange()
            .expectStatus().isEqualTo(HttpStatus.FOUND)
            .returnResult(Void.class)
            .getResponseCookies();
        return new SignedIn(cookies.getFirst("SESSION").getValue(),
            cookies.getFirst("XSRF-TOKEN").getValue());
    }

    public record SignedIn(String session, String csrfToken) {

        /**
         * Sends the request as the signed-in browser's script does: both cookies and the token.
         */
        public <S extends WebTestClient.RequestHeadersSpec<?>> S on(S request) {
            // The header repeats the cookie value unchanged, which the chain's plain token handler
            // accepts.
            request.cookie("SESSION", session).cookie("XSRF-TOKEN", csrfToken)
                .header("X-XSRF-TOKEN", csrfToken);
            return request;
        }
    }

    protected String message(String code) {
        // Resolves a message code without arguments in the JVM's default locale.
        return messageSource.getMessage(code, null, Locale.getDefault());
    }

    protected String sentCode(String phone) {
        // Code records are keyed by the phone number; get fails with NotFoundException when no
        // code was sent to it.
        return client.get(SmsCodeRecord.class, phone).block().getSpec().getCode();
    }
}
