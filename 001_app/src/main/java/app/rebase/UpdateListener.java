/*
 * Receives a change with its id and timestamp; NO_OP holds a shared instance.
 */
package app.rebase;

public interface UpdateListener {
	UpdateListener NO_OP = new NoOpRecordHandler()  ;

	void handle(BlobId sha1, Change change, long timestamp);
}
