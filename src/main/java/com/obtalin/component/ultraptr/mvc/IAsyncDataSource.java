package com.obtalin.component.ultraptr.mvc;

/**
 * A paged source that loads in the background and answers through the given sender.
 */
public interface IAsyncDataSource<DATA> {

	/** Loads the first page. */
	RequestHandle refresh(ResponseSender<DATA> sender) throws Exception;

	/** Loads the next page. */
	RequestHandle loadMore(ResponseSender<DATA> sender) throws Exception;

	boolean hasMore();
}
