/*
 * Serves a page and a POST endpoint that turn uploaded metadata into a download named
 * adfs-trimmed.xml. The POST handler receives the file through AdfsMetadataConvertForm and parses
 * its bytes into an EntityDescriptor. It edits that object in place, serializes it, and copies the
 * bytes straight to the response, so no view is rendered.
 */
package ca.almemex.identity.mce.web.controllers.adfs;

import ca.almemex.identity.mce.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Metadata utility that takes ADFS metadata, keeps only its IDPSSODescriptor
 * role descriptors and drops the signature.
 */
@Controller
public class AdfsMetadataConvertController {

    public static final String URL = "/adfs-metadata-converter";

    @RequestMapping(value = URL, method = RequestMethod.GET)
    public String updateAdfsMetadata(Model model) {


        return "adfs-metadata-converter";
    }

    @RequestMapping(value = URL, method = RequestMethod.POST)
    public void updateAdfsMetadata(
            @ModelAttribute AdfsMetadataConvertForm form,
            HttpServletResponse response) throws IOException {

        EntityDescriptor ed = (EntityDescriptor) XmlUtils.parseXML(form.getMetadataFile().getBytes());
        // Role descriptors are collected first and removed afterwards, so the list is not modified
        // while it is being iterated.
        List<RoleDescriptor> nonIdpssoRoleDescriptors = new ArrayList<>();
        for (RoleDescriptor rd : ed.getRoleDescriptors()) {
            // Matches on the element's qualified name, so both the namespace and the local name
            // must equal those of IDPSSODescriptor.
            if (!IDPSSODescriptor.DEFAULT_ELEMENT_NAME.equals(rd.getElementQName())) {
                nonIdpssoRoleDescriptors.add(rd);
            }
        }

        //remove any role descriptors that are not "IDPSSODescriptor"
        ed.getRoleDescriptors().removeAll(nonIdpssoRoleDescriptors);
        // The content has just changed, so the output carries no signature at all.
        ed.setSignature(null);

        byte[] trimmed = XmlUtils.serialize(ed);

        response.setHeader("Content-Disposition", "attachment; filename=\"adfs-trimmed.xml\"");
        response.setContentType("application/xml");

        IOUtils.copy(new ByteArrayInputStream(trimmed), response.getOutputStream());
    }

}
