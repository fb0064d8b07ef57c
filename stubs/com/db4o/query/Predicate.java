// Stand-in for db4o's query.Predicate (com.db4o.query): a native query over the stored objects of match's parameter type.
package com.db4o.query;

public abstract class Predicate<ExtentType> {

	public abstract boolean match(ExtentType candidate);
}
