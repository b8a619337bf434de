package app.rebase;

/**
 * Whether an end of a RevisionRange belongs to the range.
 */
public enum RangeBound {
  INCLUDING,
  EXCLUDING
}
