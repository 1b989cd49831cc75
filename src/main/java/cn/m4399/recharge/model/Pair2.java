/*
 * Mutable pair of an integer index and a text string.
 */
package cn.m4399.recharge.model;

public final class Pair2 {
    public int index;
    public String text;

    public Pair2(int i, String text) {
        this.index = i;
        this.text = text;
    }
}
