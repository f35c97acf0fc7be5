/*
 * Lists where a weight came from. parse maps null or unknown names to NONE, and each source maps
 * to a shared code prefix.
 */
package weighing;

public enum WeightSource {

  MANUAL_WEIGHED,
  MANUAL_USER_ENTRY,
  PRESET_GLOBAL,
  PRESET_PRODUCT,
  NONE;

  public static WeightSource parse(String value) {
    if (value == null) return NONE;
    try {
      // valueOf needs the exact, case-sensitive constant name, so "none" returns NONE only through
      // the catch.
      return valueOf(value);
    } catch (IllegalArgumentException ex) {
      return NONE;
    }
  }

  /**
   * Code prefix for this weight source; empty for NONE.
   */
  public String getCodePrefix() {
    return switch (this) {
      case MANUAL_WEIGHED, MANUAL_USER_ENTRY -> "T";
      case PRESET_GLOBAL, PRESET_PRODUCT -> "PT";
      case NONE -> "";
    };
  }
}
