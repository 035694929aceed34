package net.dorrilin.common.model;

/**
 * What the source models (Cal, Feed, MediaSource) have in common: an id, a name and the
 * organization they belong to.
 */
public interface BasicInfo
{
	int getId();

	String getName();

	Organization getOrganization();
}
