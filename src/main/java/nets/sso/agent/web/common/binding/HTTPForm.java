/*
 * Builds the outgoing step of an SSO exchange, either as an HTML page that posts itself or as a
 * GET redirect. Callers set the action URL, add hidden controls and optional scripts, then call
 * write. write adds the non-repudiation pair, puts the URL and parameters on the request, and
 * picks the transport by method. A POST page comes from a format template whose five %s slots take
 * imported scripts, function scripts, the onload body, the escaped action URL and the hidden
 * inputs. Other methods redirect directly or, when an AuthnService was given, through it.
 */
package nets.sso.agent.web.common.binding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.core.AuthnService;

/**
 * 전송시 HTML FORM 으로 POST(Redirect POST) 하기 위한 Class. <br>
 */
public class HTTPForm {

	/**
	 * The slots are filled in this order by toHtml; the body's onload calls OnLoad, and the
	 * noscript Continue button covers browsers with JavaScript turned off.
	 */
	private static final String defaultHTMLFormPostTemplate =
			  "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'>%s<script type='text/javascript'>"
			+ "%sfunction OnLoad() {{%s}} </script></head><body onload=\"OnLoad()\">"
			+ "<noscript><p><strong>Note:</strong> Since your browser does not support Javascript, you must press the Continue button once to proceed.</p></noscript>"
			+ "<form id=\"form\" action=\"%s\" method=\"post\"><div>%s</div><noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";

	/**
	 * Static, so every instance renders with the same template.
	 */
	private static String htmlTemplate = defaultHTMLFormPostTemplate;

	private String actionURL;
	
	/**
	 * Any value other than "POST", ignoring case, sends write down the redirect path.
	 */
	private String method = "POST";
	
	/**
	 * LinkedHashMap keeps the order in which controls were added, which is the order of the
	 * rendered inputs.
	 */
	private Map<String, String> hiddenControls;

	private List<String> importScripts;
	private List<String> onLoadScripts;
	private List<String> functionScripts;
	
	private AuthnService authnService;
	
	public HTTPForm() {
		this.hiddenControls = new LinkedHashMap<String, String>();
		this.importScripts = new ArrayList<String>();
		this.onLoadScripts = new ArrayList<String>();
		this.functionScripts = new ArrayList<String>();
	}

	public HTTPForm(AuthnService authnService) {
		this();
		this.authnService = authnService;
	}

	public String getActionURL() {
		return actionURL;
	}

	public void setActionURL(String actionURL) {
		// Stored decoded, so both the POST page and the redirect use the same URL.
		this.actionURL = HTTP.decodeURL(actionURL);
	}
	
	public void setMethod(String method) {
		this.method = method;
	}

	public List<String> getOnLoadScripts() {
		return onLoadScripts;
	}

	public void setOnLoadScripts(List<String> onLoadScripts) {
		this.onLoadScripts = onLoadScripts;
	}

	public List<String> getFunctionScripts() {
		return functionScripts;
	}

	public void setFunctionScripts(List<String> functionScripts) {
		this.functionScripts = functionScripts;
	}

	public List<String> getImportScripts() {
		return importScripts;
	}

	public void setImportScripts(List<String> importScripts) {
		this.importScripts = importScripts;
	}

	// Key & Value
	public void addHiddenControl(String controlName, String controlValue) {
		// An empty name or a null value is ignored; an empty value is kept, and adding the same
		// name again replaces its value.
		if (!StrUtil.isNullOrEmpty(controlName) && controlValue != null)
			hiddenControls.put(controlName, controlValue);
	}

	// 전송 Parameter 설정
	public Map<String, String> getHiddenControls() {
		return hiddenControls;
	}

	public void addOnLoadScript(String script) {
		onLoadScripts.add(script);
	}

	public void addImportScript(String src) {
		importScripts.add(src);
	}

	public void addFunctionScript(String script) {
		functionScripts.add(script);
	}

	// 전송 수행
	public void write(HttpServletRequest request, HttpServletResponse response) {
		// The pair is added before the attributes are set. On the redirect paths createURL adds a
		// fresh pair to the same map again, replacing the first.
		HTTP.addNonRepudiation(hiddenControls);
		addRequestAttr(request);
		
		if (method.equalsIgnoreCase("POST")) {
			String html = toHtml();
	
			WebUtil.write(request, response, html);
		} else if (authnService == null) {
			HTTP.redirect(request, response, actionURL, hiddenControls);
		} else {
			authnService.redirect(HTTP.createURL(actionURL, hiddenControls));
		}
	}
	
	private void addNonRepudiation() {
		try {
			hiddenControls.remove("nrval");
			
			String nr_key = hiddenControls.containsKey("nrkey") ? hiddenControls.get("nrkey") : "";
			
			if (StrUtil.isNullOrEmpty(nr_key)) {
				hiddenControls.remove("nrkey");
				return;
			}
			
			String nr_plain = hiddenControls.containsKey("returnURL") ? hiddenControls.get("returnURL") : "";
			nr_plain += hiddenControls.containsKey("ssosite") ? hiddenControls.get("ssosite") : "";
			
			String nr_value = SSOCrypto.getInstance().encrypt(CryptoType.SHA256, nr_key, nr_plain);
			
			hiddenControls.put("nrval", nr_value);
		} catch (Exception e) {
		}
	}
	
	private void addRequestAttr(HttpServletRequest request) {		
		// The attribute holds the live map, so changes made later, such as the second pair, show
		// through it.
		request.setAttribute("NSSO-MOVE-URL", actionURL);
		request.setAttribute("NSSO-MOVE-PARAM", hiddenControls);
	}
	
	private String toHtml() {
		StringBuilder importScriptsStringBuilder = new StringBuilder();
		importScriptsStringBuilder.append("");
		for (String script : importScripts)
			importScriptsStringBuilder.append(String.format("<script type='text/javascript' src='%s'></script>", script));

		StringBuilder functionScriptsStringBuilder = new StringBuilder();
		for (String script : functionScripts)
			functionScriptsStringBuilder.append(script);

		StringBuilder onLoadScriptsStringBuilder = new StringBuilder();
		onLoadScriptsStringBuilder.append("");
		for (String script : onLoadScripts)
			onLoadScriptsStringBuilder.append(script);

		StringBuilder hiddenControlsStringBuilder = new StringBuilder();
		hiddenControlsStringBuilder.append("");
		// Values are escaped with encodeFormVariable; names are inserted as they are.
		for (Map.Entry<String, String> ent : hiddenControls.entrySet())
			hiddenControlsStringBuilder.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", ent.getKey(), HTTP.encodeFormVariable(ent.getValue())));

		// A null action URL is rendered by String.format as the text "null".
		return String.format(htmlTemplate, importScriptsStringBuilder.toString(), functionScriptsStringBuilder.toString(),
				onLoadScriptsStringBuilder.toString(), actionURL == null ? null : HTTP.encodeFormVariable(actionURL),
				hiddenControlsStringBuilder.toString());
	}
}
