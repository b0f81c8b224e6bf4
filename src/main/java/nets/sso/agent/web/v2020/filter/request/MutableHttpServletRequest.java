package nets.sso.agent.web.v2020.filter.request;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that carries the SSO headers put by the filter to the application.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper
{
    /** headers put by the filter (names are case-insensitive) */
    private final Map<String, String> customHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public MutableHttpServletRequest(HttpServletRequest request)
    {
        super(request);
    }

    /**
     * Puts a header; it hides a request header of the same name.
     * @param name header name
     * @param value header value (may be null)
     */
    public void putHeader(String name, String value)
    {
        this.customHeaders.put(name, value);
    }

    @Override
    public String getHeader(String name)
    {
        // containsKey rather than a null check, so a header put with null hides the request header
        // and reads as null.
        if (this.customHeaders.containsKey(name)) {
            return this.customHeaders.get(name);
        }
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name)
    {
        if (this.customHeaders.containsKey(name)) {
            String value = this.customHeaders.get(name);
            // A null custom value gives an empty enumeration, consistent with getHeader returning
            // null.
            return Collections.enumeration(value == null ? Collections.<String>emptySet() : Collections.singleton(value));
        }
        return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames()
    {
        // LinkedHashSet lists custom names first and drops duplicates.
        Set<String> names = new LinkedHashSet<String>();
        for (Map.Entry<String, String> header : this.customHeaders.entrySet()) {
            // Names put with null are left out, so a header hidden that way also leaves the name
            // list.
            if (header.getValue() != null) {
                names.add(header.getKey());
            }
        }
        Enumeration<String> e = super.getHeaderNames();
        while (e != null && e.hasMoreElements()) {
            String name = e.nextElement();
            // The case-insensitive map drops request names that differ only in case from a custom
            // one.
            if (!this.customHeaders.containsKey(name)) {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }
}
