/*
 * Holder of two strings in final, package-visible fields, set once by the constructor.
 */
package app.rebase;

class StringPair {

  final String first;
  final String second;

  public StringPair(String a, String b) {
    this.first = a;
    this.second = b;
  }
}
