package webview;

/**
 * Is told when all resources of the rendered HTML are loaded.
 */
public interface AllLoadedListener {
    void onAllLoaded();
}
