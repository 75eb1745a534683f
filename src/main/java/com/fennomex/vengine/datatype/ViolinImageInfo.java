/*
 * Holds an image name and an x/y point, with flags saying whether the coordinates are positions or
 * percentages and which consumer asked for them. The copy constructor duplicates all five fields.
 * toJson writes a named JSON member, "tunerGuidanceImageInfo", not a standalone object, so its
 * output must be placed inside an enclosing object. Only the name and coordinates are serialized.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.StringUtils;

/*
 * This class holds image information: the imageName, the axis coordinates as either 
 * percentage or the exact position coordinates and the consumer of this data. 
 */
@Deprecated
public class ViolinImageInfo {
	public static enum CoordinateType {
		Position, Percentage
	};

	public static enum Consumer {
		Applet, HTML
	};

	private String imageName = "";

	// coordinates for image
	private double xValue;

	private double yValue;

	private CoordinateType coordinateType;

	// identifies whether the request is from HTML or Applet
	private Consumer consumer;

	/**
	 * No name is given here, so imageName stays an empty string.
	 */
	public ViolinImageInfo(double xValue, double yValue, CoordinateType coordinateType, Consumer consumer) {
		this.xValue = xValue;
		this.yValue = yValue;
		this.coordinateType = coordinateType;
		this.consumer = consumer;
	}

	public ViolinImageInfo(ViolinImageInfo imageInfo) {
		this.imageName = imageInfo.imageName;
		this.xValue = imageInfo.xValue;
		this.yValue = imageInfo.yValue;
		this.coordinateType = imageInfo.coordinateType;
		this.consumer = imageInfo.consumer;
	}

	public ViolinImageInfo(String imageName, double xValue, double yValue, CoordinateType coordinateType, Consumer consumer) {
		this.imageName = imageName;
		this.xValue = xValue;
		this.yValue = yValue;
		this.coordinateType = coordinateType;
		this.consumer = consumer;
	}

	public String getImageName() {
		return imageName;
	}

	public double getXValue() {
		return xValue;
	}

	public double getYValue() {
		return yValue;
	}

	public CoordinateType getCoordinateType() {
		return coordinateType;
	}

	public Consumer getConsumer() {
		return consumer;
	}

	public String toJson() {
		// There are no outer braces. The caller supplies them and any comma that separates this
		// member from others.
		String json = "\"tunerGuidanceImageInfo\":{";

		json += StringUtils.printElementAsJson("imageName", imageName, false);

		json += StringUtils.printElementAsJson("xValue", xValue, false);
		// The true flag marks yValue as the last element. coordinateType and consumer are never
		// written.
		json += StringUtils.printElementAsJson("yValue", yValue, true);
		json += "}";
		return json;
	}

	@Override
	public String toString() {
		return "ViolinImageInfo [imageName=" + imageName + ", xValue=" + xValue + ", yValue=" + yValue + ", coordinateType=" + coordinateType + ", consumer=" + consumer + "]";
	}

}
