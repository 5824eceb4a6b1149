package org.opensaml.saml2.core.impl;

/**
 * Concrete Marshaller for the {@link org.opensaml.saml2.core.ModifySubject} element.
 */
public class ModifySubjectMarshaller extends ChangeSubjectTypeMarshaller {
}
