/*
 * Checks that SemVer orders versions by the value of each number and ranks a suffixed version
 * below the bare one. It also checks that something with two parts or a dotted suffix is refused.
 */
package com.garletia.runtime.upgrade.tool.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class SemVerTest {

  @Test
  void versionsAreOrderedByTheirNumbersAndSuffixes() {
    assertThat(SemVer.valueOf("4.10.0")).isGreaterThan(SemVer.valueOf("4.9.0"));
    assertThat(SemVer.valueOf("4.4.10")).isGreaterThan(SemVer.valueOf("4.4.9"));
    assertThat(SemVer.valueOf("5.0.0")).isGreaterThan(SemVer.valueOf("4.99.99"));
    assertThat(SemVer.valueOf("4.4.0")).isEqualByComparingTo(SemVer.valueOf("4.4.0"));
    assertThat(SemVer.valueOf("4.4.0-20220221")).isLessThan(SemVer.valueOf("4.4.0"))
        .isGreaterThan(SemVer.valueOf("4.3.0"));
    // As text "20230320" would sort below "9", so this expects suffixes of digits to be compared
    // by value.
    assertThat(SemVer.valueOf("4.4.0-20230320")).isGreaterThan(SemVer.valueOf("4.4.0-9"));
    assertThat(SemVer.valueOf("4.4.0-rc2")).isGreaterThan(SemVer.valueOf("4.4.0-rc1"));
    assertThat(SemVer.valueOf("4.4.0-rc1")).hasToString("4.4.0-rc1");
  }

  @Test
  void somethingThatIsNotAVersionIsRefused() {
    assertThatThrownBy(() -> SemVer.valueOf("4.4")).isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> SemVer.valueOf("4.4.0-rc.1")).isInstanceOf(IllegalArgumentException.class);
  }
}
