/*
 * Counts up from 1000 atomically, so concurrent callers never get the same value until the int
 * wraps.
 */
package com.brirenex.laguikon;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids (request codes) that are unique while the process lives. */
public final class IdGenerator {
  private static final AtomicInteger NEXT = new AtomicInteger(1000);

  private IdGenerator() {
  }

  public static int next() {
    return NEXT.getAndIncrement();
  }
}
