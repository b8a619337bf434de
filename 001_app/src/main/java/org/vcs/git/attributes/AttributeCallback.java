package org.vcs.git.attributes;

/** Receives the attributes that apply to a path, the strongest first; returning false stops the lookup. */
public interface AttributeCallback {

	boolean onAttribute(Attribute attribute);

}
