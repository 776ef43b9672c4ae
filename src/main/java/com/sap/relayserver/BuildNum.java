/*
 * Prints 17.0.10.6175 on one line of standard output.
 */
package com.sap.relayserver;

class BuildNum {
  public static void main(String [] s) {
    System.out.print(17);
    System.out.print(".");
    System.out.print(0);
    System.out.print(".");
    System.out.print(10);
    System.out.print(".");
    // Only this last call ends the line.
    System.out.println(6175);
  }
}
