package org.opensaml.saml2.core.impl;

/**
 * UnMarshaller for {@link org.opensaml.saml2.core.RetireSubject}s child elements.
 */
public class RetireSubjectUnmarshaller extends ChangeSubjectTypeUnmarshaller {
}
