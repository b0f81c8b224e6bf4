/*
 * Builds an HTML page whose form posts hidden fields to a chosen URL, then writes that page to the
 * servlet response. Callers set the action URL and add hidden controls and scripts in any order.
 * write then renders everything once, through toHtml, into a single format template. The page
 * posts only through the on-load scripts the caller adds, or through the Continue button shown
 * when JavaScript is off.
 */
package nets.sso.agent.v2020.common.bindings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.common.bindings.HTTP;

public class HttpForm {
  /**
   * The template has five %s slots, filled in order: script-import tags in the head, function code
   * inside the script element, the body of OnLoad, the form action, and the hidden inputs.
   */
  private static final String defaultHTMLFormPostTemplate =
    "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'>"+
    "%s<script type='text/javascript'>%sfunction OnLoad() {{%s}} </script></head>"+
    "<body onload=\"OnLoad()\">"+
    "<noscript><p><strong>Note:</strong> Since your browser does not support Javascript, you must press the Continue button once to proceed.</p></noscript>"+
    "<form id=\"form\" action=\"%s\" method=\"post\">"+
    "<div>"+
    "%s"+
    "</div>"+
    "<noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript>"+
    "</form></body></html>";
  private static String htmlTemplate = defaultHTMLFormPostTemplate;

  private String actionURL;
  /**
   * A Hashtable takes no null keys or values, which addHiddenControl filters out. Its iteration
   * order, and so the order of the rendered inputs, need not follow insertion order.
   */
  private Map<String, String> hiddenControls;
  private List<String> importScripts;
  private List<String> onLoadScripts;
  private List<String> functionScripts;

  public HttpForm() throws AgentException {
    hiddenControls = new Hashtable<String, String>();
    importScripts = new ArrayList<String>();
    onLoadScripts = new ArrayList<String>();
    functionScripts = new ArrayList<String>();
  }

  public String getActionURL() {
    return actionURL;
  }

  public void setActionURL(String actionURL) {
    this.actionURL = actionURL;
  }

  /**
   * Getters hand out the live lists, so changes made through them show up in the next render;
   * setters replace the lists outright.
   */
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

  /**
   * Skips an empty or null name and a null value instead of failing; a repeated name overwrites
   * the earlier value, so each name appears once.
   */
  public void addHiddenControl(String controlName, String controlValue) throws AgentException {
    if (StrUtil.isNullOrEmpty(controlName) || controlValue == null) {
      return;
    }
    this.hiddenControls.put(controlName, controlValue);
  }

  public void addOnLoadScript(String script) {
    this.onLoadScripts.add(script);
  }

  public void addImportScript(String src) {
    this.importScripts.add(src);
  }

  public void addFunctionScript(String script) {
    this.functionScripts.add(script);
  }

  public void write(HttpServletRequest request, HttpServletResponse response) throws AgentException {
    String html = this.toHtml();
    Utility.write(request, response, html);
  }

  private String toHtml() {
    StringBuilder importScriptsStringBuilder = new StringBuilder();
    importScriptsStringBuilder.append("");
    for (String script : this.importScripts) {
      importScriptsStringBuilder.append(String.format("<script type='text/javascript' src='%s'></script>", script));
    }

    StringBuilder functionScriptsStringBuilder = new StringBuilder();
    for (String script : this.functionScripts) {
      functionScriptsStringBuilder.append(script);
    }

    StringBuilder onLoadScriptsStringBuilder = new StringBuilder();
    onLoadScriptsStringBuilder.append("");
    for (String script : this.onLoadScripts) {
      onLoadScriptsStringBuilder.append(script);
    }

    StringBuilder hiddenControlsStringBuilder = new StringBuilder();
    hiddenControlsStringBuilder.append("");
    // Only values pass through HTTP.encodeFormVariable; names, the action URL, script sources and
    // script bodies go into the page as given.
    for (Map.Entry<String, String> ent : this.hiddenControls.entrySet()) {
      hiddenControlsStringBuilder.append(
        String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
          ent.getKey(),
          HTTP.encodeFormVariable(ent.getValue())
      ));
    }

    // A null action URL renders as the text null in the action attribute.
    return String.format(
        htmlTemplate,
        importScriptsStringBuilder.toString(),
        functionScriptsStringBuilder.toString(),
        onLoadScriptsStringBuilder.toString(),
        this.actionURL,
        hiddenControlsStringBuilder.toString()
    );
  }
}
