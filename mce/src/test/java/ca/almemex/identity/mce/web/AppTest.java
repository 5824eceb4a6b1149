/*
 * Starts the whole application through App.main on a free port and fetches each page, checking
 * that its HTML has the expected links and form fields. It then requests /exit and waits for the
 * context to close. The expected fragments for a page are one string split into parts, and each
 * part must appear somewhere in the body, in any order. The port and the context are read from
 * AppConfig.appContext, so App.main must have set it before it returns.
 */
package ca.almemex.identity.mce.web;

import static org.assertj.core.api.Assertions.assertThat;

import ca.almemex.identity.mce.web.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;

public class AppTest {

    @Test
    public void startsServesEveryPageWithItsFormAndExits() throws Exception {
        // --server.port=0 asks for a free port, so the test does not clash with a server already
        // running.
        App.main(new String[] {"--server.port=0"});
        // Since 0 was requested, the embedded container is asked for the port it actually bound.
        int port = ((EmbeddedWebApplicationContext) AppConfig.appContext).getEmbeddedServletContainer().getPort();

        // LinkedHashMap keeps the pages in insertion order, so they are fetched and reported in a
        // fixed order.
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("/", "href=\"/gen-keys\" href=\"/create-container\" href=\"/import-container\" href=\"/metadata-validate\" "
                + "href=\"/adfs-metadata-converter\" href=\"/oidc-metadata-validate\" href=\"/exit\"");
        pages.put("/gen-keys", "C=CA,O=Almemex action=\"/gen-keys-response\" name=\"commonName\" name=\"keySignPassword\" "
                + "name=\"keySignPassword2\" name=\"keyCryptPassword\" name=\"keyCryptPassword2\"");
        pages.put("/create-container", "name=\"keyFile\" name=\"certificateFile\" name=\"keyPassword\" name=\"keyEncFile\" "
                + "name=\"certificateEncFile\" name=\"keyEncPassword\" name=\"containerTypes\" >Java KeyStore< >PKCS12< "
                + "name=\"containerPassword\" name=\"containerConfirmPassword\" name=\"containerEncPassword\" "
                + "name=\"containerEncConfirmPassword\"");
        pages.put("/import-container", "name=\"keyFile\" name=\"certificateFile\" name=\"keyPassword\" name=\"alias\" "
                + "name=\"keyNewPassword\" name=\"keyNewPasswordConfirmation\" name=\"containerTypes\" >Java KeyStore< "
                + "name=\"containerFile\" name=\"containerPassword\"");
        pages.put("/metadata-validate", "name=\"mdFile\" name=\"signFlag\" name=\"keyStoreFile\" name=\"keyStoreAlias\" "
                + "name=\"keyStorePassword\" name=\"signingAliasPassword\"");
        pages.put("/adfs-metadata-converter", "name=\"metadataFile\"");
        pages.put("/oidc-metadata-validate", "name=\"metadataFile\" name=\"signFlag\" name=\"keyStoreFile\" "
                + "name=\"signingAlias\" name=\"keyStorePassword\" name=\"keyPassword\"");

        for (Map.Entry<String, String> page : pages.entrySet()) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + page.getKey()).openConnection();
            assertThat(connection.getResponseCode()).as(page.getKey()).isEqualTo(200);
            try (InputStream in = connection.getInputStream()) {
                assertThat(IOUtils.toString(in, StandardCharsets.UTF_8)).as(page.getKey())
                        .contains(page.getValue().split(" (?=name|href|action|>)"));
            }
        }

        try {
            // The response is not checked, because the server may close the connection while
            // exiting, which is caught below.
            new URL("http://127.0.0.1:" + port + "/exit").openConnection().getInputStream().close();
        } catch (IOException closedWhileAnswering) {
            // the server may go away before it answers
        }
        // Polls up to 100 times at 100 ms, about ten seconds in all, stopping early once the
        // context is no longer active.
        for (int wait = 0; wait < 100 && AppConfig.appContext.isActive(); wait++) {
            Thread.sleep(100);
        }
        assertThat(AppConfig.appContext.isActive()).isFalse();
    }
}
