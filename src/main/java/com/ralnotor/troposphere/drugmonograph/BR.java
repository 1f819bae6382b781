/*
 * Ids for bindable variable names; _all (0) stands for every variable.
 */
package com.ralnotor.troposphere.drugmonograph;

public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int data = 2;

  public static final int handler = 4;
}
