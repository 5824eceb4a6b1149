package org.opensaml.saml2.core.impl;

/**
 * Concrete Marshaller for the {@link org.opensaml.saml2.core.RetireSubject} element.
 */
public class RetireSubjectMarshaller extends ChangeSubjectTypeMarshaller {
}
