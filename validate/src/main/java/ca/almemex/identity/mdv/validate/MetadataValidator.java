/*
 * Contract for validating raw metadata bytes for one client project and a set of supported
 * filenames.
 */
package ca.almemex.identity.mdv.validate;

public interface MetadataValidator {
    String getClientProject();
    boolean fileSupported(String filename);
    ValidationResult validate(String fileName, byte[] metadata, ClientEnvironment environment, String user, String jiraKey, String jiraLink);
}
