// Stand-in for db4o's query.QueryComparator (com.db4o.query): the order of a query's results.
package com.db4o.query;

public interface QueryComparator<Type> {
	int compare(Type first, Type second);
}
