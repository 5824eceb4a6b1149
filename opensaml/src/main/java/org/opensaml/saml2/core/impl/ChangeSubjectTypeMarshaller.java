package org.opensaml.saml2.core.impl;

import org.opensaml.common.impl.AbstractSAMLObjectMarshaller;

/**
 * Base Marshaller for the {@link org.opensaml.saml2.core.ChangeSubjectType} element.
 */
public abstract class ChangeSubjectTypeMarshaller extends AbstractSAMLObjectMarshaller {
}
