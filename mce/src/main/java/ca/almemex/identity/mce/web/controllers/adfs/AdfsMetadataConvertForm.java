/*
 * Binding holder for the single metadata file read by the ADFS converter's POST handler.
 */
package ca.almemex.identity.mce.web.controllers.adfs;

import org.springframework.web.multipart.MultipartFile;

public class AdfsMetadataConvertForm {
    private MultipartFile metadataFile;

    public MultipartFile getMetadataFile() {
        return metadataFile;
    }

    public void setMetadataFile(MultipartFile metadataFile) {
        this.metadataFile = metadataFile;
    }
}
