/*
 * Plain mutable box with float coordinates and integer width and height.
 */
package com.obtalin.model;

public class Rectangle {
    //坐标
    public float x;
    public float y;
    //宽度,即X轴的长度
    public int width;
    //高度，即Y轴的长度
    public int height;
}
