package app.rebase;

/**
 * Visits a walk over trees: onBegin at each path, onEnd once what lies below it is visited.
 */
public interface RefChangeListener {

  void onBegin(RefChange change);

  void onEnd(RefChange change);
}
