/*
 * Immutable holder of three values of any types, with getters for only the first and the third.
 */
package kd.isc.iscb.util.misc;

public class Triple<A, B, C> {
    private final A a;
    private final B b;
    private final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() {
        return a;
    }

    public C getC() {
        return c;
    }
}
