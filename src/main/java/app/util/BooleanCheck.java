/*
 * A no-argument boolean test with three constants delegating to BooleanChecks.
 */
package app.util;

public interface BooleanCheck {
    boolean check();

    BooleanCheck PRIMARY = BooleanChecks::primary;
    BooleanCheck SECONDARY = BooleanChecks::secondary;
    BooleanCheck TERTIARY = BooleanChecks::tertiary;
}
