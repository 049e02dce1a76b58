package run.halo.app;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ApplicationTest {

    @Autowired
    WebTestClient webClient;

    @Test
    void firstAdminSignsInWithConfiguredPasswordOnly() {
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
