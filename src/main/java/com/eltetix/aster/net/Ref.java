/*
 * Mutable box around one value, read with val and replaced with valIs.
 */
package com.eltetix.aster.net;

public class Ref<T> {
  public Ref(T val) {
    val_ = val;
  }
  
  public T val() {
    return val_;
  }
  
  public void valIs(T val) {
    val_ = val;
  }
  
  private T val_;
};
