/*
 * Renders an HTML page holding a POST form that carries name/value pairs as hidden inputs to an
 * action URL. Callers set the action URL, add hidden controls and optional script snippets, then
 * call write. write adds the non-repudiation pair through HTTP.addNonRepudiation, stores the URL
 * and parameters in the request attributes NSSO-MOVE-URL and NSSO-MOVE-PARAM, and sends the page.
 * The page's OnLoad function runs the collected onload scripts, and a noscript Continue button
 * covers browsers without JavaScript.
 */
package nets.sso.agent.web.v2020.common.bindings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;

public class HttpForm {

	/**
	 * The placeholders are filled in this order: import script tags, function script text, the
	 * OnLoad body, the escaped action URL, then the hidden inputs.
	 */
	private static final String defaultHTMLFormPostTemplate = "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'>"
			+ "%s<script type='text/javascript'>%sfunction OnLoad() {{%s}} </script>" + "</head>"
			+ "<body onload=\"OnLoad()\"><noscript><p><strong>Note:</strong> "
			+ "Since your browser does not support Javascript, you must press the Continue" + " button once to proceed.</p></noscript>"
			+ "<form id=\"form\" action=\"%s\" method=\"post\"><div>" + "%s</div>" + "<noscript><div>"
			+ "<input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>";
	private static String htmlTemplate = defaultHTMLFormPostTemplate;

	private String actionURL;

	/**
	 * LinkedHashMap renders inputs in insertion order; a repeated name replaces its value but
	 * keeps its first position.
	 */
	private Map<String, String> hiddenControls = new LinkedHashMap<String, String>();

	private List<String> importScripts = new ArrayList<String>();
	private List<String> onLoadScripts = new ArrayList<String>();
	private List<String> functionScripts = new ArrayList<String>();

	public HttpForm() throws AgentException {

	}

	public String getActionURL() {
		return this.actionURL;
	}

	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}

	/**
	 * The getters return the live lists, so adding to them changes what toHtml renders.
	 */
	public List<String> getOnLoadScripts() {
		return this.onLoadScripts;
	}

	public void setOnLoadScripts(List<String> onLoadScripts) {
		this.onLoadScripts = onLoadScripts;
	}

	public List<String> getFunctionScripts() {
		return this.functionScripts;
	}

	public void setFunctionScripts(List<String> functionScripts) {
		this.functionScripts = functionScripts;
	}

	public List<String> getImportScripts() {
		return this.importScripts;
	}

	public void setImportScripts(List<String> importScripts) {
		this.importScripts = importScripts;
	}

	/**
	 * A null or empty name, or a null value, is dropped without error; an empty-string value is
	 * kept.
	 */
	public void addHiddenControl(String controlName, String controlValue) throws AgentException {
		if (StrUtil.isNullOrEmpty(controlName) || controlValue == null)
			return;

		hiddenControls.put(controlName, controlValue);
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

	/**
	 * Each call adds a fresh nrkey/nrval pair; on a second call the keys already exist, so the new
	 * values replace the old ones in place.
	 */
	public void write(HttpServletRequest request, HttpServletResponse response) throws AgentException {
		HTTP.addNonRepudiation(this.hiddenControls);

		request.setAttribute("NSSO-MOVE-URL", actionURL);
		// The live map is stored, so later changes to this form show up in the attribute.
		request.setAttribute("NSSO-MOVE-PARAM", hiddenControls);

		String html = toHtml();
		WebUtil.write(request, response, html);
	}

	private String toHtml() {

		StringBuilder importScriptsStringBuilder = new StringBuilder();

		importScriptsStringBuilder.append("");
		for (String script : importScripts) {
			// Each import becomes its own script tag with the source inserted as given; function
			// and onload scripts are concatenated as given.
			importScriptsStringBuilder.append(String.format("<script type='text/javascript' src='%s'></script>", script));
		}

		StringBuilder functionScriptsStringBuilder = new StringBuilder();

		for (String script : functionScripts) {
			functionScriptsStringBuilder.append(script);
		}

		StringBuilder onLoadScriptsStringBuilder = new StringBuilder();

		onLoadScriptsStringBuilder.append("");
		for (String script : onLoadScripts) {
			onLoadScriptsStringBuilder.append(script);
		}

		StringBuilder hiddenControlsStringBuilder = new StringBuilder();

		hiddenControlsStringBuilder.append("");
		for (Map.Entry<String, String> ent : hiddenControls.entrySet()) {
			// Only values are HTML-escaped, and names are inserted as given; for example, the
			// value x"y renders as value="x&quot;y".
			hiddenControlsStringBuilder.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
					ent.getKey(), HTTP.encodeFormVariable(ent.getValue())));
		}

		// The action URL is escaped the same way, so an & in its query becomes &amp;, which the
		// browser reads back as &.
		return String.format(htmlTemplate, importScriptsStringBuilder.toString(), functionScriptsStringBuilder
				.toString(), onLoadScriptsStringBuilder.toString(), HTTP.encodeFormVariable(actionURL),
				hiddenControlsStringBuilder.toString());

	}

}
