/*
 * Serves the home page at the root path and an exit path that shuts the application down by
 * closing the shared Spring application context before returning the index view.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.web.config.AppConfig;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/")
public class IndexController
{
    public static final String URL = "/";
    public static final String URLExit = "/exit";

    @RequestMapping(method=RequestMethod.GET)
    public String getIndex(Model model) {
        return "index";
    }

    @RequestMapping(value=URLExit, method=RequestMethod.GET)
    public String getExit(Model model) {
        AppConfig.appContext.close();
        return "index";
    }
}
