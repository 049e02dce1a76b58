/*
 * Adds a login filter for POST /login/phone that authenticates a user by phone number and SMS
 * code. For each attempt the manager is obtained through a rate limiter keyed by client IP, so a
 * throttled request fails before any SMS check; the manager then verifies the code, loads the user
 * by phone and checks account status. Success runs the login enhancer and then redirects to /uc;
 * failure runs the enhancer and then redirects to the phone login page with an error code picked
 * from the exception type. The filter occupies the form-login position and stores the security
 * context in the injected repository.
 */
package run.halo.app.security.authentication.phone;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.ReactiveAuthenticationManagerResolver;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.web.server.DefaultServerRedirectStrategy;
import org.springframework.security.web.server.ServerRedirectStrategy;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.ServerFormLoginAuthenticationConverter;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.security.LoginHandlerEnhancer;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.exception.TooManyRequestsException;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.service.SmsService;

@Component
@Slf4j
class PhoneLoginSecurityConfigurer implements SecurityConfigurer {

    private final PhoneUserDetailsService userDetailsService;

    private final SmsService smsService;

    private final LoginHandlerEnhancer loginHandlerEnhancer;

    /**
     * Supplies one limiter per client IP, each created from the "authentication" configuration.
     */
    private final RateLimiterRegistry rateLimiterRegistry;

    private final ServerSecurityContextRepository securityContextRepository;

    PhoneLoginSecurityConfigurer(PhoneUserDetailsService userDetailsService,
        SmsService smsService, LoginHandlerEnhancer loginHandlerEnhancer,
        RateLimiterRegistry rateLimiterRegistry,
        ServerSecurityContextRepository securityContextRepository) {
        this.userDetailsService = userDetailsService;
        this.smsService = smsService;
        this.loginHandlerEnhancer = loginHandlerEnhancer;
        this.rateLimiterRegistry = rateLimiterRegistry;
        this.securityContextRepository = securityContextRepository;
    }

    @Override
    public void configure(ServerHttpSecurity http) {
        var phoneLoginFilter =
            new AuthenticationWebFilter(new PhoneAuthenticationManagerResolver());
        phoneLoginFilter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login/phone"));
        // The form field "phone" becomes the principal name and "phoneCode" the credentials read
        // by the manager.
        var formConverter = new ServerFormLoginAuthenticationConverter();
        formConverter.setUsernameParameter("phone");
        formConverter.setPasswordParameter("phoneCode");
        phoneLoginFilter.setServerAuthenticationConverter(formConverter);

        var authenticationSuccessHandler = new AuthenticationSuccessHandler("/uc");
        var authenticationFailureHandler = new AuthenticationFailureHandler();
        phoneLoginFilter.setAuthenticationSuccessHandler(authenticationSuccessHandler);
        phoneLoginFilter.setAuthenticationFailureHandler(authenticationFailureHandler);
        phoneLoginFilter.setSecurityContextRepository(securityContextRepository);

        // Placed at the form-login position in the filter chain.
        http.addFilterAt(phoneLoginFilter, SecurityWebFiltersOrder.FORM_LOGIN);
    }

    class PhoneAuthenticationManagerResolver
        implements ReactiveAuthenticationManagerResolver<ServerWebExchange> {
        @Override
        public Mono<ReactiveAuthenticationManager> resolve(ServerWebExchange exchange) {
            // A new manager is built per request; transformDeferred applies the limiter at
            // subscription, and a refused permission becomes TooManyRequestsException, which the
            // failure handler maps to the rate-limit error.
            return Mono.<ReactiveAuthenticationManager>just(new PhoneLoginAuthenticationManager())
                .transformDeferred(createIpBasedRateLimiter(exchange))
                .onErrorMap(RequestNotPermitted.class, TooManyRequestsException::new);
        }
    }

    class PhoneLoginAuthenticationManager implements ReactiveAuthenticationManager {

        private final UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();

        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            // Blank phone or code is rejected before the SMS service is called.
            var phone = authentication.getName();
            var phoneCode = (String) authentication.getCredentials();
            if (!StringUtils.hasText(phone)) {
                return Mono.error(new BadCredentialsException("Phone is empty"));
            }
            if (!StringUtils.hasText(phoneCode)) {
                return Mono.error(
                    new BadCredentialsException("Phone code is empty"));
            }
            // Only SmsError becomes BadCredentialsException; other errors pass through. The user
            // lookup is deferred until verification completes, so it runs only after a successful
            // check.
            return smsService.verifySmsCode(phone, phoneCode)
                .onErrorResume(SmsError.class, e -> Mono.error(
                    new BadCredentialsException("Phone code is invalid")))
                .then(Mono.defer(() -> userDetailsService.findByPhone(phone)))
                .doOnNext(userDetailsChecker::check)
                .map(userDetails -> UsernamePasswordAuthenticationToken.authenticated(userDetails,
                    userDetails.getPassword(), userDetails.getAuthorities()));
        }

    }

    class AuthenticationSuccessHandler extends RedirectServerAuthenticationSuccessHandler {

        public AuthenticationSuccessHandler(String location) {
            super(location);
        }

        @Override
        public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange,
            Authentication authentication) {
            // The enhancer finishes before the base handler's redirect, which targets /uc unless
            // the base handler picks a saved request location.
            return loginHandlerEnhancer.onLoginSuccess(webFilterExchange.getExchange(),
                    authentication)
                .then(super.onAuthenticationSuccess(webFilterExchange, authentication));
        }
    }

    class AuthenticationFailureHandler implements ServerAuthenticationFailureHandler {

        private final ServerRedirectStrategy redirectStrategy = new DefaultServerRedirectStrategy();

        @Override
        public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange,
            AuthenticationException exception) {
            return loginHandlerEnhancer.onLoginFailure(webFilterExchange.getExchange(), exception)
                .then(Mono.defer(() -> {
                    // Later checks override earlier ones: BadCredentialsException gives
                    // invalid-credential, TooManyRequestsException gives rate-limit-exceeded, and
                    // any other failure keeps a bare error parameter.
                    URI location = URI.create("/login?method=phone&error");
                    if (exception instanceof BadCredentialsException) {
                        location = URI.create("/login?method=phone&error=invalid-credential");
                    }
                    if (exception instanceof TooManyRequestsException) {
                        location = URI.create("/login?method=phone&error=rate-limit-exceeded");
                    }
                    return redirectStrategy.sendRedirect(webFilterExchange.getExchange(), location);
                }));
        }

    }

    private <T> RateLimiterOperator<T> createIpBasedRateLimiter(ServerWebExchange exchange) {
        // Including the client IP in the id gives each address its own limiter; the registry
        // creates it on first use and returns the same one afterwards.
        var clientIp = IpAddressUtils.getClientIp(exchange.getRequest());
        var rateLimiterId = "phone-authentication-from-ip-" + clientIp;
        var rateLimiter = rateLimiterRegistry.rateLimiter(rateLimiterId, "authentication");
        // Current permits and waiting count are logged only at debug level.
        if (log.isDebugEnabled()) {
            log.debug(
                "Phone authentication with Rate Limiter: {}, "
                    + "available permissions: {}, number of waiting threads: {}",
                rateLimiter,
                rateLimiter.getMetrics().getAvailablePermissions(),
                rateLimiter.getMetrics().getNumberOfWaitingThreads()
            );
        }
        return RateLimiterOperator.of(rateLimiter);
    }

}
