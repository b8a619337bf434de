/*
 * Declares a policy checked against a RefChange through paired allows and denies tests, with five
 * shared constant instances.
 */
package app.rebase;

public interface AllowPolicy {

	AllowPolicy ALLOW_ALL = new AlwaysFilter();
	AllowPolicy DENY_ALL = new MetadataChangeFilter();
	AllowPolicy ALLOW_NEW = new ChangedContentFilter();
	AllowPolicy ALLOW_DELETE = new BothPresentFilter();
	AllowPolicy ALLOW_FAST_FORWARD = new NewRefFilter();

	boolean allows(RefChange context);

	boolean denies(RefChange context);
}
