package edu.columbia.ccls.medusa;

/**
 * This class is responsible for handling profiling hooks used to benchmark
 * computational performance.
 * 
 * @see edu.columbia.ccls.utilities.Profiler
 */
public class Profiler extends edu.columbia.ccls.utilities.Profiler {

  /** Provides Profiler ID for findLoss method. */
  public static final int FIND_LOSS = 0;

  /** Provides Profiler ID for findLossRestricted method. */
  public static final int FIND_LOSS_RESTRICTED = 1;

  /** Provides Profiler ID for agglomerate method. */
  public static final int AGGLOMERATE = 2;

  /** Provides Profiler ID for agglomeration scoring of PSSMs. */
  public static final int AGGLOMERATE_SCORING = 3;

  /** Provides Profiler ID for agglomeration scoring of windows. */
  public static final int AGGLOMERATE_SCORING_WINDOW = 4;

  /** Provides Profiler ID for agglomeration boosting. */
  public static final int AGGLOMERATE_BOOSTING = 5;

  /** Provides Profiler ID for main loop. */
  public static final int MAIN_LOOP = 6;

  /** String lookup table for profiling methods. */
  protected static final String[] lookup = {
    "findLoss",
    "findLossRestricted",
    "Agglomeration",
    "Agglomeration Scoring PSSMs",
    "Agglomerationg Scoring Windows",
    "Agglomeration Boosting",
    "Main Loop",
  };

  /** Reports the timed keys by the names of this class's table. */
  public static String info() {
    return info(lookup);
  }

  /** Returns the key profiler info by this class's names, clears all memory. */
  public static String clear() {
    String info = info();
    edu.columbia.ccls.utilities.Profiler.clear();
    return info;
  }
}
