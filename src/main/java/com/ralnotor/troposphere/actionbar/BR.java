/*
 * Integer ids for bindable variables, which DataBinderMapperImpl turns back into their names.
 */
package com.ralnotor.troposphere.actionbar;

public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int data = 2;

  public static final int dismissListener = 3;

  public static final int handler = 4;

  public static final int section = 5;
}
