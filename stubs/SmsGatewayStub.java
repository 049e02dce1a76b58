/*
 * SMS-gateway stand-in: serves on https://127.0.0.1 the send call of the Tencent (Host
 * sms.tencentcloudapi.com), UCloud (api.ucloud.cn) and Aliyun (dysmsapi.aliyuncs.com) SMS APIs,
 * checks signatures and required fields, answers in each API's own format, and records accepted
 * messages on stdout and in sms-gateway-messages.log. JDK only. See README, "Stand-ins".
 * java stubs/SmsGatewayStub.java tencent.secretId=.. tencent.secretKey=.. ucloud.publicKey=..
 *   ucloud.privateKey=.. aliyun.accessKeyId=.. aliyun.accessKeySecret=..
 *   [port=443] [keystore=stubs/run/sms-gateway.p12] [storepass=changeit] [log=sms-gateway-messages.log]
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.File;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class SmsGatewayStub {

    static final Map<String, String> conf = new HashMap<>(Map.of("port", "443",
        "keystore", "stubs/run/sms-gateway.p12", "storepass", "changeit",
        "log", "sms-gateway-messages.log"));

    record Reply(int status, String body) {
    }

    /** A refusal, "status code message": the HTTP status, the API's error code, its message. */
    static class Refused extends Exception {
        Refused(String refusal) {
            super(refusal);
        }

        String part(int i) {
            return getMessage().split(" ", 3)[i];
        }
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            conf.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        }
        char[] pass = conf.get("storepass").toCharArray();
        var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(conf.get("keystore")), pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(conf.get("port"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SmsGatewayStub::handle);
        server.start();
        System.out.println("SMS gateway stand-in on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
            reply = switch (host) {
                case "sms.tencentcloudapi.com" -> tencent(ex, body);
                case "api.ucloud.cn" -> ucloud(json(new String(body, UTF_8)));
                case "dysmsapi.aliyuncs.com" -> aliyun(ex, body);
                default -> new Reply(404, "{\"Message\":" + quote("unknown host " + host) + "}");
            };
        } catch (Exception e) {
            reply = new Reply(500, "{\"Message\":" + quote(e) + "}");
        }
        byte[] out = reply.body().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Reply tencent(HttpExchange ex, byte[] body) throws Exception {
        Headers h = ex.getRequestHeaders();
        String requestId = "\"RequestId\":\"" + UUID.randomUUID() + "\"";
        try {
            Matcher a = Pattern.compile("TC3-HMAC-SHA256 Credential=([^/]*)/([^/]+)/([^/]+)"
                + "/tc3_request, SignedHeaders=([^,]+), Signature=(\\w+)")
                .matcher(String.valueOf(h.getFirst("Authorization")));
            String ts = h.getFirst("X-TC-Timestamp");
            // The timestamp only has to be present, because this stub never compares it with the
            // clock, whereas Tencent Cloud rejects requests whose X-TC-Timestamp is more than five
            // minutes off.
            need(a.matches() && ts != null && h.getFirst("X-TC-Region") != null,
                "200 AuthFailure.InvalidAuthorization Authorization, X-TC-Timestamp, Region needed.");
            need("SendSms".equals(h.getFirst("X-TC-Action")) && "2021-01-11".equals(
                h.getFirst("X-TC-Version")), "200 InvalidAction The action or version is not found.");
            need(a.group(1).equals(conf.get("tencent.secretId")),
                "200 AuthFailure.SecretIdNotFound The SecretId is not found.");
            String canonical = "POST\n/\n\n" + headers(h, a.group(4)) + "\n" + a.group(4) + "\n"
                + sha256(body);
            byte[] key = hmac(("TC3" + conf.get("tencent.secretKey")).getBytes(UTF_8), a.group(2));
            key = hmac(hmac(key, a.group(3)), "tc3_request");
            String toSign = "TC3-HMAC-SHA256\n" + ts + "\n" + a.group(2) + "/" + a.group(3)
                + "/tc3_request\n" + sha256(canonical.getBytes(UTF_8));
            need(hex(hmac(key, toSign)).equals(a.group(5)),
                "200 AuthFailure.SignatureFailure The provided credentials could not be validated.");
            Map<String, Object> req = json(new String(body, UTF_8));
            for (String f : List.of("PhoneNumberSet", "SmsSdkAppId", "TemplateId", "TemplateParamSet")) {
                need(present(req.get(f)), "200 MissingParameter The request is missing `" + f + "`.");
            }
            // Only a missing SignName is refused here, and any non-empty one passes, whereas
            // Tencent Cloud also rejects sign names not approved for the account.
            String code = present(req.get("SignName")) ? "Ok" : refused("tencent",
                new Refused("200 FailedOperation.SignatureIncorrectOrUnapproved SignName is missing."));
            var statuses = new StringJoiner(",");
            for (Object phone : (List<?>) req.get("PhoneNumberSet")) {
                if (code.equals("Ok")) {
                    record("tencent", phone, ((List<?>) req.get("TemplateParamSet")).get(0));
                }
                statuses.add("{\"PhoneNumber\":" + quote(phone) + ",\"Code\":\"" + code + "\",\"Message\":\""
                    + (code.equals("Ok") ? "send success" : "signature is not approved") + "\"}");
            }
            return new Reply(200, "{\"Response\":{\"SendStatusSet\":[" + statuses + "]," + requestId + "}}");
        } catch (Refused r) {
            return new Reply(200, "{\"Response\":{\"Error\":{\"Code\":" + quote(refused("tencent", r))
                + ",\"Message\":" + quote(r.part(2)) + "}," + requestId + "}}");
        }
    }

    static Reply ucloud(Map<String, Object> req) throws Exception {
        try {
            for (String f : List.of("Action", "PublicKey", "Signature", "PhoneNumbers.0", "TemplateId",
                "SigContent")) {
                need(present(req.get(f)), "200 160 Missing params [" + f + "]");
            }
            need("SendUSMSMessage".equals(req.get("Action")), "200 161 Action not found");
            need(req.get("PublicKey").equals(conf.get("ucloud.publicKey")), "200 172 PublicKey not found");
            StringBuilder toSign = new StringBuilder();
            new TreeMap<>(req).forEach((k, v) -> toSign.append(k.equals("Signature") ? "" : k + v));
            toSign.append(conf.get("ucloud.privateKey"));
            need(hex(MessageDigest.getInstance("SHA-1").digest(toSign.toString().getBytes(UTF_8)))
                .equals(req.get("Signature")), "200 171 Signature VerifyAC Error");
            record("ucloud", req.get("PhoneNumbers.0"), req.get("TemplateParams.0"));
            return new Reply(200, "{\"Action\":\"SendUSMSMessageResponse\",\"RetCode\":0,"
                + "\"Message\":\"\",\"SessionNo\":\"" + UUID.randomUUID() + "\"}");
        } catch (Refused r) {
            return new Reply(200, "{\"Action\":\"SendUSMSMessageResponse\",\"RetCode\":"
                + refused("ucloud", r) + ",\"Message\":" + quote(r.part(2)) + "}");
        }
    }

    static Reply aliyun(HttpExchange ex, byte[] body) throws Exception {
        Headers h = ex.getRequestHeaders();
        var query = new TreeMap<String, String>();
        for (String pair : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&")) {
            String[] kv = (pair + "=").split("=", -1);
            if (pair.isEmpty()) {
                continue;
            }
            query.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        String requestId = "\"RequestId\":\"" + UUID.randomUUID() + "\"";
        try {
            Matcher a = Pattern.compile("ACS3-HMAC-SHA256 Credential=([^,]*),SignedHeaders=([^,]+),"
                + "Signature=(\\w+)").matcher(String.valueOf(h.getFirst("Authorization")));
            need(a.matches(), "400 MissingAuthorization The Authorization header is required.");
            need("SendSms".equals(h.getFirst("x-acs-action")) && "2017-05-25".equals(
                h.getFirst("x-acs-version")), "404 InvalidAction.NotFound Specified api is not found.");
            need(a.group(1).equals(conf.get("aliyun.accessKeyId")),
                "404 InvalidAccessKeyId.NotFound Specified access key is not found.");
            var canonicalQuery = new StringJoiner("&");
            query.forEach((k, v) -> canonicalQuery.add(encode(k) + "=" + encode(v)));
            String payloadHash = h.getFirst("x-acs-content-sha256");
            String canonical = ex.getRequestMethod() + "\n/\n" + canonicalQuery + "\n"
                + headers(h, a.group(2)) + "\n" + a.group(2) + "\n" + payloadHash;
            String sign = hex(hmac(String.valueOf(conf.get("aliyun.accessKeySecret")).getBytes(UTF_8),
                "ACS3-HMAC-SHA256\n" + sha256(canonical.getBytes(UTF_8))));
            need(sha256(body).equals(payloadHash) && sign.equals(a.group(3)),
                "400 SignatureDoesNotMatch Specified signature does not match our calculation.");
            // Any non-empty SignName and TemplateCode pass here, whereas Aliyun rejects sign names
            // and templates not approved for the account.
            for (String f : List.of("PhoneNumbers", "SignName", "TemplateCode")) {
                need(present(query.get(f)), "400 Missing" + f + " " + f + " is mandatory for this action.");
            }
            Object code = json(Objects.toString(query.get("TemplateParam"), "")).get("code");
            need(code != null, "200 isv.INVALID_JSON_PARAM TemplateParam must be JSON with the code.");
            for (String phone : query.get("PhoneNumbers").split(",")) {
                record("aliyun", phone, code);
            }
            return new Reply(200, "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + System.nanoTime()
                + "\"," + requestId + "}");
        } catch (Refused r) {
            return new Reply(Integer.parseInt(r.part(0)), "{\"Code\":" + quote(refused("aliyun", r))
                + ",\"Message\":" + quote(r.part(2)) + "," + requestId + "}");
        }
    }

    static void need(boolean ok, String refusal) throws Refused {
        if (!ok) {
            throw new Refused(refusal);
        }
    }

    static boolean present(Object value) {
        return value != null && !value.toString().isBlank() && !List.of().equals(value);
    }

    static synchronized void record(String provider, Object phone, Object code) throws Exception {
        String line = Instant.now() + " " + provider + " phone=" + phone + " code=" + code;
        System.out.println(line);
        Files.writeString(Path.of(conf.get("log")), line + "\n", StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    static String refused(String provider, Refused r) {
        System.out.println(Instant.now() + " " + provider + " REFUSED " + r.part(1) + " " + r.part(2));
        return r.part(1);
    }

    /** The canonical headers of a signature: "name:value\n" for each signed header. */
    static String headers(Headers h, String signed) {
        StringBuilder b = new StringBuilder();
        for (String name : signed.split(";")) {
            b.append(name).append(':').append(String.valueOf(h.getFirst(name)).trim()).append('\n');
        }
        return b.toString();
    }

    static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String quote(Object o) {
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads the flat JSON objects the SDKs send: values are strings, literals or string arrays. */
    static Map<String, Object> json(String s) {
        String str = "\"((?:[^\"\\\\]|\\\\.)*)\"";
        Map<String, Object> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile(str + "\\s*:\\s*(" + str + "|\\[[^\\]]*]|[\\w.+-]+)").matcher(s);
        while (m.find()) {
            String v = m.group(2);
            map.put(m.group(1), v.startsWith("[") ? Pattern.compile(str).matcher(v).results()
                .map(r -> r.group(1).replaceAll("\\\\(.)", "$1")).toList()
                : m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : v.equals("null") ? null : v);
        }
        return map;
    }
}
