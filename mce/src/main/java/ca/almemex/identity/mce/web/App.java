/*
 * Starts the Spring application, then runs the OpenSAML bootstrap and stores the Spring context in
 * the static AppConfig.appContext field for code outside Spring. It then builds an http address
 * from the machine's own IP and the configured port, and opens it in a desktop browser when one is
 * available. The context must exist before the static field is set and before the port is read
 * from its environment.
 */
package ca.almemex.identity.mce.web;

import ca.almemex.identity.mce.web.config.AppConfig;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

import org.opensaml.ChangeNotifyBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring boot starting point. Sets up necessary configuration and opens the web application in the default browser.
 */
@Configuration
@EnableAutoConfiguration
@ComponentScan
public class App {
    /**
     * Starts the spring boot app and loads the default browser.
     */
    public static void main(String[] args) throws IOException, ConfigurationException {
        ConfigurableApplicationContext appContext = SpringApplication.run(App.class, args);
        // Bootstrap runs only after the context has fully started; a ConfigurationException here
        // ends main before the browser is opened.
        ChangeNotifyBootstrap.bootstrap();
        AppConfig.appContext = appContext;
        // Uses the resolved address of the local host rather than a loopback name; if resolution
        // fails, the UnknownHostException (an IOException) ends main.
        String host = InetAddress.getLocalHost().getHostAddress();
        // Falls back to 8080 when server.port is not set, so an unset property gives a URL ending
        // in :8080.
        int port = AppConfig.appContext.getEnvironment().getProperty("server.port", Integer.class, 8080);
        URI appUri = UriComponentsBuilder.newInstance().scheme("http").host(host).port(port).build().toUri();

        // On headless systems the browser step is skipped, and only the console message tells the
        // user where to go.
        if(Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(appUri);
        }

        System.out.printf("Client tools has started, navigate to %s in your browser.", appUri);
    }
}
