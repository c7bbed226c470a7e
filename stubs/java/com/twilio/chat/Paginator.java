/*
 * Stand-in for the chat SDK: Paginator is one page of a list held by the in-process chat
 * service; requestNextPage posts the following page to the main looper.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Paginator<T> {

    static final int PAGE_SIZE = 50;

    private final List<T> all;
    private final int offset;

    Paginator(List<T> all, int offset) {
        this.all = all;
        this.offset = offset;
    }

    public List<T> getItems() {
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + PAGE_SIZE)));
    }

    public boolean hasNextPage() {
        return offset + PAGE_SIZE < all.size();
    }

    public void requestNextPage(CallbackListener<Paginator<T>> listener) {
        ChatService.success(listener, new Paginator<>(all, offset + PAGE_SIZE));
    }
}
