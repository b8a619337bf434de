/*
 * Receives a path together with raw file bytes from an attributes walk.
 */
package app.git.attributes;

interface ContentVisitor {

	void accept(String path, byte[] content);

}
