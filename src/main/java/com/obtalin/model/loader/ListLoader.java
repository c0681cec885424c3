package com.obtalin.model.loader;

import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.component.ultraptr.mvc.RequestHandle;
import com.obtalin.component.ultraptr.mvc.ResponseSender;

import java.util.List;

/**
 * A list that is at hand in full: loadData gives it at once, on the calling thread, and there is
 * no further page.
 */
public abstract class ListLoader<T> implements IAsyncDataSource<List<T>> {
    private int page;

    protected abstract List<T> loadData(int page);

    @Override
    public RequestHandle refresh(ResponseSender<List<T>> sender) {
        page = 0;
        sender.sendData(loadData(page));
        return null;
    }

    @Override
    public RequestHandle loadMore(ResponseSender<List<T>> sender) {
        sender.sendData(loadData(++page));
        return null;
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
