package com.fl.light.bean;

/**
 * One entry of a choice list. num is the value sent for it and type tags the list it belongs to.
 */
public class ChooseFLBean {
    public String name;
    public int num;
    public int type;
    public int color;
    public boolean isSelect;

    public ChooseFLBean(int color) {
        this.color = color;
    }
}
