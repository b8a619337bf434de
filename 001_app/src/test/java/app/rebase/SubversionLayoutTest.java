/*
 * Checks that SubversionLayout.detect finds a standard layout from the project URL, from its
 * Trunk, or from a branch under it, and reports the project URL as the alternate URL each time. A
 * single svnmucc revision creates p, holding Trunk (capital T) and branches/b, and an empty q. The
 * expected fetch spec keeps the capital T.
 */
package app.rebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubversionLayoutTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void detectsTheLayoutAtTheUrlItsParentOrGrandparent() throws Exception {
    File svn = tmp.newFolder("svn");
    String url = RemoteUrl.fromFile(svn).toString();
    assertEquals(0, new ProcessBuilder("svnadmin", "create", svn.getPath()).inheritIO().start().waitFor());
    assertEquals(0, new ProcessBuilder("svnmucc", "-m", "r", "-U", url, "mkdir", "p", "mkdir", "p/Trunk", "mkdir", "p/branches",
        "mkdir", "p/branches/b", "mkdir", "q").inheritIO().start().waitFor());

    // /p is the project itself, /p/Trunk has it as parent, and /p/branches/b as grandparent; each
    // must resolve to url/p.
    for (String path : new String[] {"/p", "/p/Trunk", "/p/branches/b"}) {
      SubversionLayout layout = SubversionLayout.detect(LogRange.of(RemoteUrl.of(url + path)), ConfigKeys.DEFAULT);
      assertEquals(url + "/p", layout.getAlternateUrl().getUrl().toString());
      assertEquals("Trunk:refs/remotes/svn/Trunk", layout.getAlternateLayout().getFetch().toString());
      assertEquals("branches/*:refs/remotes/svn/branches/*", layout.getAlternateLayout().getBranches().toString());
    }
    // q has neither trunk nor branches, so nothing matches and the alternate URL is null.
    SubversionLayout none = SubversionLayout.detect(LogRange.of(RemoteUrl.of(url + "/q")), ConfigKeys.DEFAULT);
    assertFalse(none.isMatched());
    assertNull(none.getAlternateUrl());
  }
}
