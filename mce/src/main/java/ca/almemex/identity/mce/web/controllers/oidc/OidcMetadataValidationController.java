/*
 * Serves a page that checks an uploaded OIDC client metadata JSON file and, when signing is
 * requested, returns it as a signed JWT download instead of a result page. The GET handler renders
 * the form, carrying over the sign checkbox from a flashed previous submission. The POST handler
 * parses and validates the file, then either streams the signed token directly or flashes the form
 * and a result and redirects back to the GET. The token's expiry is the earliest certificate
 * notAfter found among the signing key, the metadata's own keys and keys fetched over https from
 * its jwks_uri, where the host must resolve only to public addresses.
 */
package ca.almemex.identity.mce.web.controllers.oidc;

import ca.almemex.iam.utils.oidc.metadata.FederationMetadata;
import ca.almemex.iam.utils.oidc.metadata.JsonObjectFileUtils;
import ca.almemex.iam.utils.oidc.metadata.OidcValidationService;
import ca.almemex.iam.utils.oidc.metadata.OidcValidationServiceImpl;
import ca.almemex.identity.mce.KeyStoreUtil;
import ca.almemex.identity.mce.web.controllers.ErrorMessages;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class OidcMetadataValidationController implements ErrorController {
	public static final String URL = "/oidc-metadata-validate";
	
	private static final String ERROR_URL = "/error";
	/**
	 * Built in the no-argument constructor rather than injected, so each controller instance holds
	 * its own OidcValidationServiceImpl for all requests.
	 */
	private final OidcValidationService oidcValidationService;
	
	/**
	 * Model keys shared by both handlers: the POST flashes them, the redirected GET finds the form
	 * in its model, and the view reads the result.
	 */
	private static final String FORM_ATTR_NAME = "oidcMetadataValidationForm";
	private static final String RESULT_ATTR_NAME = "oidcMetadataValidationResult";
	
	private static final Logger LOG = LoggerFactory.getLogger(OidcMetadataValidationController.class);
	
	public OidcMetadataValidationController(){
		this.oidcValidationService = new OidcValidationServiceImpl();
	}
	
	
	@RequestMapping(value = URL, method = RequestMethod.GET)
	public String getMetadataValidate(Model model){
		// Signing defaults to on; a form flashed by an earlier POST contributes only its checkbox,
		// so files, alias and passwords come back empty.
		OidcMetadataValidationForm form = new OidcMetadataValidationForm();
		form.setSignFlag(true);
		if(model.containsAttribute(FORM_ATTR_NAME)){
			OidcMetadataValidationForm previous = (OidcMetadataValidationForm) model.asMap().get(FORM_ATTR_NAME);
			form.setSignFlag(previous.isSignFlag());
		}
		model.addAttribute(FORM_ATTR_NAME,form);

		return "oidc-metadata-validate";
	}
	
	@RequestMapping(value = URL, method = RequestMethod.POST)
	public String validate (HttpServletRequest request, HttpServletResponse response, RedirectAttributes attr,
			@ModelAttribute(FORM_ATTR_NAME) OidcMetadataValidationForm oidcMetadataValidationForm) {
		// Flashed before any other step so that every redirect below, including the parse-failure
		// one, restores the checkbox on the GET.
		attr.addFlashAttribute(FORM_ATTR_NAME, oidcMetadataValidationForm);
		
		OIDCClientInformation clientInfo;
		try {
			// Any of the three parse failures yields a result with the single
			// METADATA_FILE_INVALID message, and core validation is never run on that file.
			JSONObject json = JsonObjectFileUtils.toJson(oidcMetadataValidationForm.getMetadataFile().getInputStream());
			clientInfo = OIDCClientInformation.parse(json);
		} catch (ParseException | IOException | java.text.ParseException e) {
			LOG.error("Invalid metadata file",e);
			return returnValidationResult(attr, new OidcMetadataValidationResult(Collections.singletonList(ErrorMessages.METADATA_FILE_INVALID)));
		}
		
		List<String> errors = new ArrayList<String>();
        this.oidcValidationService.validateClientCore(clientInfo, errors);
        OidcMetadataValidationResult validationResult = new OidcMetadataValidationResult(errors, null);
		if(oidcMetadataValidationForm.isSignFlag()){
			if(!oidcMetadataValidationForm.getKeyStoreFile().isEmpty()){
				try {
					KeyStore keyStore = KeyStoreUtil.createKeyStore(oidcMetadataValidationForm.getKeyStoreFile().getInputStream(),
							oidcMetadataValidationForm.getKeyStorePassword().toCharArray());
					RSAKey rsaKey = RSAKey.load(keyStore, oidcMetadataValidationForm.getSigningAlias(), oidcMetadataValidationForm.getKeyPassword().toCharArray());
					// Each key check adds one message and returns at once, so the checks after it
					// are skipped.
					if(rsaKey == null){
						errors.add(ErrorMessages.SIGNING_ALIAS_NOT_FOUND);
						return returnValidationResult(attr, validationResult);
					} 
					if(!rsaKey.isPrivate()){
						errors.add(String.format("Key with alias %s was not a private key.", oidcMetadataValidationForm.getSigningAlias()));
						return returnValidationResult(attr, validationResult);
					}
					// Signing needs the chain: the signing key's certificate dates are one of the
					// sources signFederationMetadata uses to pick the expiry.
					if(rsaKey.getX509CertChain() == null || rsaKey.getX509CertChain().isEmpty()){
						errors.add(String.format("Key with alias %s did not have cert chain.", oidcMetadataValidationForm.getSigningAlias()));
						return returnValidationResult(attr, validationResult);
					}
					// Signing goes ahead only when core validation left no errors; the key checks
					// above run first.
					if(!validationResult.getErrors().isEmpty()){
						return returnValidationResult(attr, validationResult);
					}
					// On success the JWT is written straight to the response as a download and
					// null is returned, so Spring MVC treats the response as handled and neither
					// redirects nor renders a view.
					FederationMetadata signedMetadata = signFederationMetadata(clientInfo, rsaKey);
					response.setHeader("Content-Disposition", "attachment; filename=\"signed.jwt\"");
					response.setContentType("application/jwt");
					// A compact JWS contains only ASCII characters, so getBytes gives the same
					// bytes whatever the platform charset.
					IOUtils.copy(new ByteArrayInputStream(signedMetadata.serialize().getBytes()),response.getOutputStream());
					return null;
				} catch (IOException e) {
					LOG.error("io error signing",e);
					errors.add(0,ErrorMessages.CONTAINER_FILE_INVALID);
				} catch (JOSEException e) {
					LOG.error("Jose error signing",e);
					errors.add(0,ErrorMessages.SIGNING_PASS_INVALID);
				} catch (KeyStoreException e) {
					LOG.error("keystore error signing",e);
					errors.add(0,ErrorMessages.CONTAINER_KEY_INVALID);
				}
			} else {
				// A missing keystore upload is reported the same way as an unreadable one.
				errors.add(0,ErrorMessages.CONTAINER_FILE_INVALID);
			}
		}
		return returnValidationResult(attr, validationResult);
	}
	
	private String returnValidationResult(RedirectAttributes attr, OidcMetadataValidationResult validationResult){
		attr.addFlashAttribute(RESULT_ATTR_NAME, validationResult);
		return "redirect:/oidc-metadata-validate";
	}
	
	/**
	 * Builds the metadata as an RS256 JWT, issued now and passing the client ID for two builder
	 * arguments, then signs it with rsaKey. Expiry example: certificates ending in 30 and 10 days
	 * sort to a list whose first entry, 10 days, is used; with no dates at all it is one week from
	 * now.
	 */
	private FederationMetadata signFederationMetadata(OIDCClientInformation clientInformation, RSAKey rsaKey){
		try {
			// Only the public half goes into the embedded key set; the private key reaches nothing
			// but the signer below.
			JWKSet jwkSet = new JWKSet(rsaKey.toPublicJWK());
			List<Date> expirationTimes = new ArrayList<Date>();
			expirationTimes.addAll(getExpirationTimes(jwkSet));
			expirationTimes.addAll(getExpirationTimes(clientInformation.getOIDCMetadata().getJWKSet()));
			expirationTimes.addAll(getExpirationTimeFromJwksUri(clientInformation.getOIDCMetadata().getJWKSetURI()));
			Collections.sort(expirationTimes);
			Date expirationTime;
			if(expirationTimes.isEmpty()){
				Calendar defaultExpirationTimeCalendar = Calendar.getInstance();
				defaultExpirationTimeCalendar.add(Calendar.WEEK_OF_YEAR, 1);
				expirationTime = defaultExpirationTimeCalendar.getTime();
				LOG.info("Expiration times not found via jwk's, using default expiration {}",expirationTime);
			} else {
				expirationTime = expirationTimes.get(0);
				LOG.info("Using expiration derived from jwks/jwks_uri/signing key {}",expirationTime);
			}
			
			FederationMetadata.Builder federationMetadataBuilder = new FederationMetadata.Builder(JWSAlgorithm.RS256, jwkSet, clientInformation,
					clientInformation.getID().getValue(), clientInformation.getID().getValue(), new Date(), expirationTime);
			
			FederationMetadata federationMetadata = federationMetadataBuilder.build();
			
			JWSSigner signer = new RSASSASigner(rsaKey);
			federationMetadata.sign(signer);
			return federationMetadata;
		} catch (JOSEException e) {
		    // Rethrown unchecked; validate does not catch IllegalArgumentException, so a signing
		    // failure here propagates out of the handler.
		    throw new IllegalArgumentException("Failed creating signed oidc metadata", e);
		}
	}
	
	/**
	 * Returns certificate expiry dates from the key set at jwksUri, or an empty list when the URI
	 * is null, fails the public-host check, or cannot be fetched or parsed; such cases only drop
	 * these dates from the expiry choice.
	 */
	private List<Date> getExpirationTimeFromJwksUri(URI jwksUri){
		if(jwksUri != null){
			if(!isPublicHttpUri(jwksUri)){
				LOG.warn("jwks uri {} does not point to a public http(s) host, not used to determine exp", jwksUri);
				return Collections.emptyList();
			}
			try {
				// Fetched over https alone, each connection through a PublicPeerSocketFactory: the
				// host may resolve or redirect elsewhere when connecting than it did for the check.
				DefaultResourceRetriever retriever = new DefaultResourceRetriever() {
					@Override
					protected HttpURLConnection openConnection(URL url) throws IOException {
						HttpURLConnection connection = super.openConnection(url);
						// isPublicHttpUri accepts http, but a plain http URL fails here with an
						// IOException that the catch below turns into an empty list.
						if(!(connection instanceof HttpsURLConnection)){
							throw new IOException("jwks uri " + url + " is not https");
						}
						((HttpsURLConnection) connection).setSSLSocketFactory(new PublicPeerSocketFactory());
						return connection;
					}
				};
				JWKSet urlJwkSet = JWKSet.parse(retriever.retrieveResource(jwksUri.toURL()).getContent());
				return getExpirationTimes(urlJwkSet);
			} catch (IOException | java.text.ParseException e) {
				LOG.error("failed getting jwks from jwks uri. used to determine exp", e);
			}
		}
		return Collections.emptyList();
	}
	
	private static boolean isPublicHttpUri(URI uri){
		String scheme = uri.getScheme();
		if(scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http")) || uri.getHost() == null){
			return false;
		}
		try {
			for(InetAddress address : InetAddress.getAllByName(uri.getHost())){
				if(!isPublicAddress(address)){
					return false;
				}
			}
		} catch (UnknownHostException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Rejects loopback, site-local (private), link-local, wildcard and multicast addresses;
	 * everything else counts as public.
	 */
	private static boolean isPublicAddress(InetAddress address){
		return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
				|| address.isAnyLocalAddress() || address.isMulticastAddress());
	}
	
	/**
	 * Layers TLS over the default factory's, but only on a socket connected to a public address, so
	 * that the address a connection actually reached is the one checked.
	 */
	private static final class PublicPeerSocketFactory extends SSLSocketFactory {
		/**
		 * Taken from the JVM default each time a factory is created, which openConnection does
		 * once per connection.
		 */
		private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
		
		/**
		 * getInetAddress is the remote peer of the connected socket; the socket is closed before
		 * throwing so a rejected connection is not left open.
		 */
		private static Socket publicPeer(Socket socket) throws IOException {
			if(!isPublicAddress(socket.getInetAddress())){
				socket.close();
				throw new IOException("connection reached the non-public address " + socket.getInetAddress());
			}
			return socket;
		}
		
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// Checks the plain socket the caller already connected before TLS is layered over it.
			return delegate.createSocket(publicPeer(socket), host, port, autoClose);
		}
		
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			// The plain variants let the delegate connect first and check afterwards, so the
			// address checked is the one actually reached.
			return publicPeer(delegate.createSocket(host, port));
		}
		
		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return publicPeer(delegate.createSocket(host, port, localHost, localPort));
		}
		
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return publicPeer(delegate.createSocket(host, port));
		}
		
		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return publicPeer(delegate.createSocket(address, port, localAddress, localPort));
		}
		
		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}
		
		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}
	}
	
	/**
	 * Collects the notAfter of every certificate in every key's x5c chain, intermediates included;
	 * a key whose chain holds a leaf and an intermediate adds two dates, and a null set yields an
	 * empty list.
	 */
	private List<Date> getExpirationTimes(JWKSet jwkSet){
		List<Date> expirationTimes = new ArrayList<Date>();
		if(jwkSet != null){
			for(JWK jwk : jwkSet.getKeys()){
				List<X509Certificate> certChain = jwk.getParsedX509CertChain();
				// keys without an x5c chain carry no expiration
				if(certChain == null){
					continue;
				}
				for(X509Certificate cert : certChain){
					if(cert.getNotAfter() != null){
						expirationTimes.add(cert.getNotAfter());
					}
				}
			}
		}
		return expirationTimes;
	}
	
	@Override
	public String getErrorPath() {
		return ERROR_URL;
	}



}
