/*
 * Resolves XML entities such as schemas from one classpath folder. Only the file name of the
 * requested system ID is kept and loaded from that folder through the class loader, so an entity
 * outside the folder fails with FileNotFoundException.
 */
package ca.almemex.identity.mdv.validate.saml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClasspathXMLEntityResolver implements EntityResolver {

	private final String path;
	
	public ClasspathXMLEntityResolver(String path) {
		super();
		this.path = path;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Strip the file path
		String lookupPath = systemId;
		if(lookupPath.startsWith("file:///")) {
			lookupPath = systemId.substring("file:///".length());
		}
		Path fileName = Paths.get(lookupPath).getFileName();
		Path buildFilePath = Paths.get(path, fileName.toString());
		// Build the appropriate path for resource/classloader
		String jarResourcePath = StreamSupport.stream(buildFilePath.spliterator(), false).
				map(part -> part.toString()).collect(Collectors.joining("/"));
		InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(jarResourcePath);
		// An entity that is not in the folder is not fetched from its original location instead.
		if (resourceAsStream == null) {
			throw new FileNotFoundException(systemId + " is not in the classpath folder " + path);
		}
		InputSource inputSource = new InputSource(resourceAsStream);
		inputSource.setSystemId(systemId);
		return inputSource;
	}

}
