package app.svn.remote.tree.diff;

import app.rebase.SvnRepoContext;
import app.svn.remote.PathUtils;
import app.svn.remote.tree.Walker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A walk of an old and a new tree in which each moved path of the new tree is compared with its source in the old
 * tree (moves: new path to old path).
 */
public class MapWalker extends Walker {

  private final HashMap moves;

  public MapWalker(HashMap moves) {
    this.moves = moves;
  }

  /** Also drops the moves that a directory move already brings with it. */
  @Override
  public void prepare() {
    super.prepare();
    for (Iterator it = moves.entrySet().iterator(); it.hasNext();) {
      Map.Entry move = (Map.Entry) it.next();
      String path = (String) move.getKey();
      for (String parent : PathUtils.prefixes(path, 1, false)) {
        String source = (String) moves.get(parent);
        if (source != null && (source + path.substring(parent.length())).equals(move.getValue())) {
          it.remove();
          break;
        }
      }
    }
  }

  @Override
  protected SvnRepoContext entryAt(int index, String path) {
    String source = index == 0 ? (String) moves.get(path) : null;
    SvnRepoContext entry = source == null ? null : nodes.get(0).find(source);
    return entry != null ? entry : super.entryAt(index, path);
  }
}
