package net.fenvedex.eform.databeans;

/**
 * How a form was opened: a new contract, a renewal of a sent one, or a copy of a sent one.
 */
public enum ContractStatus {
	/**
	 * Java serialization stores enum constants by name, so renaming one breaks reading FormBeans
	 * serialized earlier.
	 */
	NORMAL, RENEWAL, COPY
}
