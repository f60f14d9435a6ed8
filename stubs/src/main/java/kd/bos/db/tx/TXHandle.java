package kd.bos.db.tx;

/** Stand-in for the Cosmic platform's transaction handle; the in-memory store has no transactions to roll back. */
public class TXHandle implements AutoCloseable {
	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	public boolean isRollback() {
		return rollback;
	}

	@Override
	public void close() {
	}
}
