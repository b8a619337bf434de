package app.svn.remote;

/**
 * The svn:mergeinfo that a set of commits stands for (null: none).
 */
public class SummaryResult {

  private final MergeInfo mergeInfo;

  private SummaryResult(MergeInfo mergeInfo) {
    this.mergeInfo = mergeInfo;
  }

  public static SummaryResult of(MergeInfo mergeInfo) {
    return new SummaryResult(mergeInfo);
  }

  @Override
  public String toString() {
    return String.valueOf(mergeInfo);
  }
}
