/*
 * Mutable holder for two values of independent types, replaced through firstIs and secondIs; the
 * no-argument constructor leaves both null.
 */
package com.eltetix.aster.net;

public class Pair<T1, T2> {
  public Pair() {
    this(null, null);
  }

  public Pair(T1 first, T2 second) {
    first_ = first;
    second_ = second;    
  }
  
  public T1 first() {
    return first_;
  }
  
  public void firstIs(T1 val) {
    first_ = val;
  }
  
  public T2 second() {
    return second_;
  }
  
  public void secondIs(T2 val) {
    second_ = val;
  }
  
  private T1 first_;
  private T2 second_;  
}
