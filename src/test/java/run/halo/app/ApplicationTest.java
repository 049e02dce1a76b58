/*
 * Checks the form login with the test profile's admin account: the right password redirects to /
 * with a session cookie, and a wrong one redirects to /login?error.
 */
package run.halo.app;

import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.BodyInserters;

class ApplicationTest extends AbstractIntegrationTest {

    @Test
    void firstAdminSignsInWithConfiguredPasswordOnly() {
        // The login page itself is open to anonymous users.
        webClient.get().uri("/login").exchange().expectStatus().isOk();
        webClient.post().uri("/login")
            .body(BodyInserters.fromFormData("username", "admin")
                .with("password", "admin-password"))
            .exchange()
            .expectStatus().isFound()
            .expectHeader().location("/")
            .expectCookie().exists("SESSION");
        webClient.post().uri("/login")
            .body(BodyInserters.fromFormData("username", "admin").with("password", "wrong"))
            .exchange()
            .expectStatus().isFound()
            .expectHeader().location("/login?error");
    }
}
