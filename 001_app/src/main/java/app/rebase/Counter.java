/*
 * Accumulates a long total; plus only computes value + n, while add stores it.
 */
package app.rebase;

public class Counter {

  private long value = 0L;

  public long getValue() {
    return value;
  }

  public long plus(long n) {
    return (value + n);
  }

  public void add(long n) {
    this.value = plus(n);
  }

}
