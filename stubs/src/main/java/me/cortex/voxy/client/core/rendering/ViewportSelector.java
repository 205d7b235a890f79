// Stand-in for Voxy's viewport selector: makes viewports with its creator; the main view's is
// made on first use and deleted by free().
package me.cortex.voxy.client.core.rendering;

import java.util.function.Supplier;

public class ViewportSelector<T extends Viewport<?>> {
    private final Supplier<?> creator;
    private T viewport;

    public ViewportSelector(Supplier<T> creator) {
        this.creator = creator;
    }

    @SuppressWarnings("unchecked")
    public T getViewport() {
        if (viewport == null) {
            viewport = (T) creator.get();
        }
        return viewport;
    }

    public void free() {
        if (viewport != null) {
            viewport.delete();
        }
    }
}
