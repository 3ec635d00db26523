/*
 * Mutable holder grouping four values of independent types, with public fields read and written
 * directly.
 */
package com.evsanor.pressreader.android.util;

public class Quad<A, B, C, D> {

    public A first;
    public B second;
    public C third;
    public D fourth;

    public Quad(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

}
