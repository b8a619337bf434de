/*
 * Classifies a branch's state; SWITCHED, NO_HEAD and URL_MISMATCH share the '+' display symbol.
 */
package app.rebase;

public enum BranchStatus {
  NOT_INITIALIZED('-'),
  OK(' '),
  SWITCHED('+'),
  NO_HEAD('+'),
  URL_MISMATCH('+'),
  UNKNOWN('?');

  private final char symbol;

  BranchStatus(char symbol) {
    this.symbol = symbol;
  }

  public char getSymbol() {
    return symbol;
  }

}
