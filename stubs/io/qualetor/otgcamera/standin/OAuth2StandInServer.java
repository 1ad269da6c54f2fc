package io.qualetor.otgcamera.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud provider's OAuth2 sign-in server, run on localhost by the start and the tests.
 * GET /oauth2/authorize redirects (302) to redirect_uri with a code and the state, or with
 * error=access_denied when refuse is set or the request carries deny=1. POST /oauth2/token issues
 * access and refresh tokens for a code it issued (once, same client and redirect URI) or for a refresh
 * token it issued, and answers 400 invalid_grant for anything else.
 */
public class OAuth2StandInServer {

    public static final String AUTHORIZE_PATH = "/oauth2/authorize";
    public static final String TOKEN_PATH = "/oauth2/token";

    // the authorization endpoint refuses every request while set
    public volatile boolean refuse;
    // lifetime in seconds of the access tokens issued next (0 makes them expire at once)
    public volatile long expiresIn = 3600;

    private HttpServer mServer;
    // issued codes -> client id + " " + redirect URI; refresh tokens -> client id
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(AUTHORIZE_PATH, this::authorize);
        mServer.createContext(TOKEN_PATH, this::token);
        mServer.start();
    }

    public void stop() {
        if (mServer != null)
            mServer.stop(0);
        mServer = null;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (!"GET".equals(exchange.getRequestMethod()) || redirectUri == null || query.get("client_id") == null) {
            send(exchange, 400, "text/plain", "bad request");
            return;
        }

        String result;
        if (refuse || "1".equals(query.get("deny")) || !"code".equals(query.get("response_type"))) {
            result = "error=" + ("code".equals(query.get("response_type")) ? "access_denied" : "unsupported_response_type");
        } else {
            String code = UUID.randomUUID().toString();
            synchronized (this) {
                mCodes.put(code, query.get("client_id") + " " + redirectUri);
            }
            result = "code=" + code;
        }
        if (query.get("state") != null)
            result += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");

        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + result);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }

        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String clientId = form.get("client_id");
        String grantType = form.get("grant_type");
        String refreshToken = null;
        synchronized (this) {
            if ("authorization_code".equals(grantType)) {
                // a code is good once, for the client and redirect URI it was issued to
                String issuedTo = mCodes.remove(String.valueOf(form.get("code")));
                if (issuedTo != null && issuedTo.equals(clientId + " " + form.get("redirect_uri"))) {
                    refreshToken = UUID.randomUUID().toString();
                    mRefreshTokens.put(refreshToken, clientId);
                }
            } else if ("refresh_token".equals(grantType)) {
                String token = form.get("refresh_token");
                if (token != null && clientId != null && clientId.equals(mRefreshTokens.get(token)))
                    refreshToken = token;
            } else {
                send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
                return;
            }
        }

        if (refreshToken == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        send(exchange, 200, "application/json", "{\"access_token\":\"" + UUID.randomUUID() + "\",\"refresh_token\":\"" + refreshToken +
                "\",\"expires_in\":" + expiresIn + ",\"token_type\":\"Bearer\"}");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (text == null)
            return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
