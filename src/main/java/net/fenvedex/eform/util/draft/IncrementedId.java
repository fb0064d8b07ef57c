package net.fenvedex.eform.util.draft;

/**
 * wrapper type for next temporary contract data id
 */
public class IncrementedId {
	public long id;
	public IncrementedId() {
		id = 1;
	}
	public long getNextID() {
		// Pre-increments, so a fresh instance starting at 1 hands out 2 first.
		return ++id;
	}
	public void resetId() {
		id = 1;
	}
}
