/*
 * Forwards each path and content to every wrapped visitor, in the order the visitors were given.
 */
package app.git.attributes;

class CompositeContentVisitor implements ContentVisitor {

	private ContentVisitor[] visitors;

	CompositeContentVisitor(final ContentVisitor... visitors) {
		this.visitors = visitors;
	}

	public void accept(final String path, final byte[] content) {
		for (final ContentVisitor visitor : visitors) {
			visitor.accept(path, content);
		}
	}

}
