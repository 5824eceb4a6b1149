package org.opensaml.saml2.core.impl;

/**
 * Concrete Marshaller for the {@link org.opensaml.saml2.core.NewSubject} element.
 */
public class NewSubjectMarshaller extends ChangeSubjectTypeMarshaller {
}
