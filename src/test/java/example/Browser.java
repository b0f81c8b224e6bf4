/*
 * Every call (get, request, post, follow, submit) ends in send, which adds the stored headers and
 * a Cookie header built from the jar, sends one request and wraps the response as a Page. The
 * cookie jar and header map last as long as the instance and are updated by each response. Forms
 * and element text are read from the body with regular expressions, not an HTML parser.
 */
package example;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small browser for the end-to-end tests: keeps cookies by name (whatever their domain or port, as a browser on
 * localhost does) and follows nothing by itself, so a test sees each hop.
 */
public class Browser {
    /**
     * DOTALL lets a form span lines; the lazy body stops at the first closing form tag.
     */
    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * Only quoted values match, and a value stops at either quote: value="it's" is read as "it",
     * and a bare attribute such as disabled is skipped.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*[\"']([^\"']*)[\"']");

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Keyed by name only and kept in insertion order, which is the order of the Cookie header.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    /** One response: status, Location (absolute, or null), body, headers and the cookies it set ("" = deleted). */
    public static final class Page {
        public final int status;
        public final URI uri;
        public final String location;
        public final String body;
        public final HttpHeaders headers;
        public final Map<String, String> setCookies = new LinkedHashMap<>();

        Page(HttpResponse<String> response) {
            this.status = response.statusCode();
            this.uri = response.uri();
            this.location = response.headers().firstValue("Location").map(l -> uri.resolve(l).toString()).orElse(null);
            this.body = response.body();
            this.headers = response.headers();
        }

        /** A query parameter of the Location, decoded, or null. */
        public String locationParam(String name) {
            // Needs a Location; a parameter repeated in it keeps its last value.
            return query(URI.create(location).getRawQuery()).get(name);
        }

        /** The text of the element with this id, or null. */
        public String text(String id) {
            // The id goes into the pattern unquoted and must be in double quotes in the page; only
            // text before the first '<' is returned, and an empty element gives "", not null.
            Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*>([^<]*)<").matcher(body);
            return m.find() ? m.group(1) : null;
        }
    }

    public Page get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    /** A request without a body, by any method (OPTIONS, HEAD, ...). */
    public Page request(String method, String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()));
    }

    public Page post(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Names and values are UTF-8 form-encoded, so a space is sent as '+'.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /** Follows the page's redirect. */
    public Page follow(Page page) throws Exception {
        if (page.location == null) {
            throw new IllegalStateException("No redirect: " + page.status + " " + page.body);
        }
        return get(page.location);
    }

    /** Submits the page's first form with its fields, some replaced or added by {@code values}. */
    public Page submit(Page page, Map<String, String> values) throws Exception {
        Matcher form = FORM.matcher(page.body);
        if (!form.find()) {
            throw new IllegalStateException("No form: " + page.body);
        }
        Map<String, String> formAttrs = attrs(form.group(1));
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            Map<String, String> attrs = attrs(input.group(1));
            // Only input elements with a name become fields, a missing value counting as "";
            // select and textarea are not read.
            if (attrs.containsKey("name")) {
                fields.put(attrs.get("name"), attrs.getOrDefault("value", ""));
            }
        }
        // Given values replace fields of the same name, and new names are added after the form's
        // own.
        fields.putAll(values);
        // The action is resolved against the page's URI, so a relative action goes back to the
        // same server.
        String action = page.uri.resolve(formAttrs.getOrDefault("action", "")).toString();
        // Only method="get" builds a query; any other method, or none, posts the fields.
        if ("get".equalsIgnoreCase(formAttrs.get("method"))) {
            StringBuilder url = new StringBuilder(action);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // The first field opens the query with '?' only if the action has none.
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            return get(url.toString());
        }
        return post(action, fields);
    }

    public String cookie(String name) {
        return cookies.get(name);
    }

    public void setCookie(String name, String value) {
        cookies.put(name, value);
    }

    /** Sends this request header with every request from now on. */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    private Page send(HttpRequest.Builder request) throws Exception {
        headers.forEach(request::header);
        if (!cookies.isEmpty()) {
            StringBuilder header = new StringBuilder();
            // Builds "a=1; b=2" from the whole jar, sent to whatever host the URL names.
            cookies.forEach((k, v) -> header.append(header.length() == 0 ? "" : "; ").append(k).append('=').append(v));
            request.header("Cookie", header.toString());
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        Page page = new Page(response);
        List<String> setCookies = response.headers().allValues("Set-Cookie");
        for (String setCookie : setCookies) {
            String[] parts = setCookie.split(";");
            // Only the leading name=value pair is kept; Path, Domain and other attributes are
            // ignored except when they signal deletion.
            int eq = parts[0].indexOf('=');
            String name = parts[0].substring(0, eq).trim();
            String value = parts[0].substring(eq + 1).trim();
            // Max-Age=0, or a 1970 Expires date in either common layout, marks a deletion
            // case-insensitively: "SID=x; Path=/; Max-Age=0" removes SID from the jar.
            boolean delete = setCookie.toLowerCase().matches(".*;\\s*max-age=0\\b.*")
                    || setCookie.toLowerCase().contains("expires=thu, 01-jan-1970")
                    || setCookie.toLowerCase().contains("expires=thu, 01 jan 1970");
            // A deleted cookie is recorded as ""; a cookie set to an empty value shows as "" too
            // but stays in the jar.
            page.setCookies.put(name, delete ? "" : value);
            if (delete) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
        }
        return page;
    }

    private static Map<String, String> attrs(String tag) {
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            // Attribute names are lower-cased so NAME and name match; a repeated attribute keeps
            // its last value.
            attrs.put(m.group(1).toLowerCase(), unescape(m.group(2)));
        }
        return attrs;
    }

    private static String unescape(String html) {
        // &amp; goes last so an escaped entity survives: "&amp;lt;" becomes "&lt;", not "<".
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Decoded query parameters. */
    public static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are skipped: "a=1&b&=2" gives only a=1.
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
