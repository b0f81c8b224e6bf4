/*
 * Runs after an authentication failure and, for ordinary page requests with failMove on, sends the
 * browser onward. The target is the request's returnURL parameter if there is one, else the app's
 * URL. The handler decodes URL-encoded schemes, limits any returnURL to this server or a host in
 * the provider's app map, and then writes an HTML form that submits itself by GET to that target.
 */
package nets.sso.agent.web.v9.core;

import java.net.URI;

import nets.sso.agent.web.common.binding.HTTPForm;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.SSOAuthnHandler;
import nets.sso.agent.web.v9.SSOUser;

public class DefaultAuthnHandler implements SSOAuthnHandler {

    private AuthnService authnService;

    public DefaultAuthnHandler(AuthnService authnService) {
        this.authnService = authnService;
    }
    

    @Override
    public void run(SSOUser user) throws SSOException {
        // Ajax and SPA requests, and services with failMove off, get no page written.
        if (authnService.isAjax() || authnService.isSPA()) {
            return;
        }

        if (!authnService.getFailMove()) {
            return;
        }

        String returnUrl = WebUtil.getRequestValue(this.authnService.getRequest(), "returnURL", "");
        String url = this.authnService.getSsoApp().getUrl();

        // With neither a returnURL nor an app URL there is nowhere to go, so nothing is written.
        if (StrUtil.isNullOrEmpty(url) && StrUtil.isNullOrEmpty(returnUrl)) {
            return;
        }

        if (StrUtil.isNotEmpty(returnUrl)) {
            url = returnUrl;
        }

        String lowerUrl = url.toLowerCase();
        
        while (lowerUrl.startsWith("http") 
                && !lowerUrl.startsWith("http://")
                && !lowerUrl.startsWith("https://")
                && !url.equals(Decode.url(url))) { //double encode or single encode
            url = Decode.url(url);
            lowerUrl = url.toLowerCase();
        }

        // a returnURL goes to this host or to a site of the policy only
        if (StrUtil.isNotEmpty(returnUrl)) {
            // Only a returnURL is host-checked; the configured app URL is used as it stands.
            WebUtil.checkUrl(url);
            // A relative URL has no host and passes. Otherwise the host, in any case, must be this
            // server's name or a key of the provider's app map.
            String host = URI.create(url.trim()).getHost();
            if (host != null && !host.equalsIgnoreCase(this.authnService.getRequest().getServerName())
                    && !this.authnService.getSsoApp().getSsoProvider().getSsoApps().containsKey(host)) {
                throw new SSOException(SSOExceptionCode.InvalidParam, "The URL ('" + Encode.url(url) + "') is not of a site of the SSO policy.");
            }
        }

        // The onload script submits the form named "form", which makes the browser perform the
        // GET.
        HTTPForm httpForm = new HTTPForm(this.authnService);
        httpForm.setActionURL(url);
        httpForm.setMethod("GET");
        httpForm.addOnLoadScript("document.forms.form.submit();");
        httpForm.write(this.authnService.getRequest(), this.authnService.getResponse());
    }
}
