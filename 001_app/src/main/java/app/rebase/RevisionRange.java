/*
 * Holds a revision interval with inclusive or exclusive bounds, plus a peg revision. Negative
 * inputs become Long.MAX_VALUE, and includes and overlaps work whichever end is larger.
 */
package app.rebase;

public class RevisionRange {
  private RangeBound startBound;
  private RangeBound endBound;
  private long start;
  private long end;
  private long peg;

  public RevisionRange(long start, RangeBound startBound, long end, RangeBound endBound, long peg) {
    this.start = start >= 0 ? start : Long.MAX_VALUE;
    this.end = end >= 0 ? end : Long.MAX_VALUE;
    this.startBound = startBound;
    this.endBound = endBound;
    this.peg = peg >= 0 ? peg : Long.MAX_VALUE;
  }

  public long getPeg() {
    return peg;
  }

  public long getEnd() {
    return end;
  }

  public RangeBound getEndBound() {
    return endBound;
  }

  public long getStart() {
    return start;
  }

  public RangeBound getStartBound() {
    return startBound;
  }

  public boolean isReversed() {
    return getEnd() < getStart();
  }

  /**
   * Takes the larger end as max and the smaller as min, each keeping its own bound. Example: start
   * 10 INCLUDING and end 20 EXCLUDING give max 20, excluded, and min 10, included, so 10 and 15
   * are in while 20 and 21 are out.
   */
  public boolean includes(long rev) {
    boolean reversed = getEnd() > getStart();
    long max = reversed ? getEnd() : getStart();
    long min = reversed ? getStart() : getEnd();
    RangeBound maxBound = reversed ? getEndBound() : getStartBound();
    RangeBound minBound = reversed ? getStartBound() : getEndBound();
    if (rev <= max && (rev != max || maxBound != RangeBound.EXCLUDING)) {
      if (rev >= min && (rev != min || minBound != RangeBound.EXCLUDING))
        return true;
      else
        return false;
    } else {
      return false;
    }
  }

  public String toString() {
    return (getStartBound() == RangeBound.EXCLUDING ? "(" : "[") + getStart() + ":" + getEnd() + (getEndBound() == RangeBound.EXCLUDING ? ")" : "]");
  }

  /**
   * True when either range contains an endpoint of the other; null gives false.
   */
  public boolean overlaps(RevisionRange other) {
    return other != null && (includes(other.getStart()) || includes(other.getEnd()) || other.includes(getStart()) || other.includes(getEnd()));
  }
}
