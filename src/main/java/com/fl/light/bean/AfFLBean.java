/*
 * Holds a show flag and a numeric strength, and renders both as one line of text through toString.
 */
package com.fl.light.bean;

public class AfFLBean {
    public boolean isShow = false;
    public double strength = 0;
    public AfFLBean(boolean showValue, double power) {

    }

    @Override
    public String toString() {
        return "AfBean{" +
                "isShow=" + isShow +
                ", strength=" + strength +
                '}';
    }
}
