/*
 * Plain serializable position holding coordinates, range, floor id and angle; the copy constructor
 * duplicates all five public fields and toString prints X, Y and range to three decimals.
 */
package com.cyrenex.android.common.blebase;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Point implements Serializable{
	private static final long serialVersionUID = -6775402324386956778L;
	public double X;
	public double Y;
	public double range;
	public int layerId;//楼层id
	public int angle;
	DecimalFormat df = new DecimalFormat("#0.000");
	
	public Point(){}
	
	public Point(double x, double y){
		X = x;
		Y = y;
	}
	
	public Point(Point pt){
		X = pt.X;
		Y = pt.Y;
		range = pt.range;
		layerId = pt.layerId;
		angle = pt.angle;
	}
	
	@Override
	public String toString(){
		return "Point:"+df.format(X)+","+df.format(Y)+" range:"+df.format(range);
	}
}
