/*
 * Combines two accept filters into one, built only through the static and/or factories since the
 * constructor is private. accept calls the first filter before the second and uses Java
 * short-circuiting: under AND a rejection by the first skips the second, and under OR an
 * acceptance by the first skips it. Composed filters can be nested.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Composition of accept filters (and/or)
 *
 * @param <R> Resource type
 */
public class ResourceAcceptFilterComposed<R extends AbstractResource> implements ResourceAcceptFilter<R> {

	public static <R extends AbstractResource> ResourceAcceptFilterComposed<R> and(ResourceAcceptFilter<R> first, ResourceAcceptFilter<R> second) {
		return new ResourceAcceptFilterComposed<R>(first,second, Operation.AND);
	}
	
	public static <R extends AbstractResource> ResourceAcceptFilterComposed<R> or(ResourceAcceptFilter<R> first, ResourceAcceptFilter<R> second) {
		return new ResourceAcceptFilterComposed<R>(first,second, Operation.OR);
	}
	
	private enum Operation {
		AND,
		OR
	};
	
    private ResourceAcceptFilter<R> first;
    private ResourceAcceptFilter<R>  second;
    private Operation op;

    private ResourceAcceptFilterComposed (ResourceAcceptFilter<R> first, ResourceAcceptFilter<R> second, Operation operation) {
    	this.first=first;
    	this.second=second;
    	op=operation;
    }
    
	@Override
	public boolean accept(R r) {
		// Every operation other than AND is handled as OR; the enum has only these two values.
		if(op == Operation.AND) {
			return first.accept(r) && second.accept(r);
		} else {
			return first.accept(r) || second.accept(r);
		}
	}
	

}
