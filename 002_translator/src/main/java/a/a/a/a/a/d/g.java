package a.a.a.a.a.d;

/**
 * The code's own hidden helper: the resolver a section definition carries, under the name it
 * imports it by. No member of it is called; its original text is not recovered.
 */
public interface g {
}
