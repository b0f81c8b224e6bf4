/*
 * Copies the SSO user and SSO URL values, which earlier request handling stored as request
 * attributes, into a Spring Model or ModelAndView under the same keys, so views can read them. The
 * two-argument forms use the keys "ssoUser" and "ssoUrl".
 */
package nets.sso.agent.web.v9;

import javax.servlet.http.HttpServletRequest;

import org.springframework.ui.Model;
import org.springframework.web.servlet.ModelAndView;

public class SpringAuthn {

  public static void setModel(HttpServletRequest request, Model model) {
    setModel(request, model, "ssoUser", "ssoUrl");
  }

  public static void setModel(HttpServletRequest request, Model model, String userKey, String urlKey) {
    model.addAttribute(userKey, request.getAttribute(userKey));
    model.addAttribute(urlKey, request.getAttribute(urlKey));
  }

  public static void setModel(HttpServletRequest request, ModelAndView mv) {
    setModel(request, mv, "ssoUser", "ssoUrl");
  }

  public static void setModel(HttpServletRequest request, ModelAndView mv, String userKey, String urlKey) {
    mv.addObject(userKey, request.getAttribute(userKey));
    mv.addObject(urlKey, request.getAttribute(urlKey));
  }


}
