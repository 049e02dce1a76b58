/*
 * Stores personal access tokens and signs JWTs for them in two steps: create fills in owner, token
 * id and name prefix before storing, then generateToken signs claims taken from a token. The RSA
 * key lives only in this object's memory, made in the constructor, so a new instance, as after a
 * restart, signs with a different key.
 */
package run.halo.app.core.user.service;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;

import java.time.Clock;
import java.util.UUID;

import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.security.PersonalAccessToken;

/**
 * Stores personal access tokens and signs a JWT for each with the key of this process.
 */
@Service
public class PatService {

    private final ReactiveExtensionClient client;

    private final JwtEncoder jwtEncoder;

    private final Clock clock = Clock.systemUTC();

    public PatService(ReactiveExtensionClient client) throws JOSEException {
        this.client = client;
        // A 2048-bit RSA key with a random key id, the only key in the set the encoder signs with.
        RSAKey key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        this.jwtEncoder = new NimbusJwtEncoder(new ImmutableJWKSet<>(new JWKSet(key)));
    }

    /**
     * Stores the token for the user under a generated name and a new token id.
     */
    public Mono<PersonalAccessToken> create(PersonalAccessToken pat, String username) {
        // Mutates the given token, which must have metadata and a spec; for user alice the name
        // prefix is pat-alice-, and any token id already set is replaced.
        pat.getMetadata().setGenerateName("pat-" + username + "-");
        pat.getSpec().setUsername(username);
        pat.getSpec().setTokenId(UUID.randomUUID().toString());
        return client.create(pat);
    }

    /**
     * A signed JWT naming the user, the token id and the token's name.
     */
    public Mono<String> generateToken(PersonalAccessToken pat) {
        // Signing runs on subscription, so each subscription yields a new token with its own issue
        // time.
        return Mono.fromSupplier(() -> {
            var spec = pat.getSpec();
            var claims = JwtClaimsSet.builder()
                .subject(spec.getUsername())
                .id(spec.getTokenId())
                .issuedAt(clock.instant())
                .claim("pat_name", pat.getMetadata().getName());
            // Without an expiry on the spec the JWT gets no exp claim.
            if (spec.getExpiresAt() != null) {
                claims.expiresAt(spec.getExpiresAt());
            }
            var header = JwsHeader.with(SignatureAlgorithm.RS256).build();
            return jwtEncoder.encode(JwtEncoderParameters.from(header, claims.build()))
                .getTokenValue();
        });
    }
}
