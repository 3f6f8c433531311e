/*
 * Serializable holder for a sample's title, description, linked product, price, image reference
 * and feet/inch dimension strings, plus a selection flag; one static helper builds a fixed list
 * for display.
 */
package com.renlevel.android.beans;

import java.io.Serializable;
import java.util.ArrayList;

public class SampleBean implements Serializable {

    public String title;
    public String description;

    public SampleBean() {

    }

    public SampleBean(final String title, final String description) {
        this.title = title;
        this.description = description;
    }

    public ProductDao productDao;

    public double hieght;
    public double price;

    public String imageLocation;
    public String imageName;
    public int imageId;

    public String heightFeet;
    public String heightInches;
    public String widthFeet;
    public String widthInches;

    public int productId;

    // State
    public boolean isSelected;

    public static ArrayList<SampleBean> getStaticSamples() {
        final ArrayList<SampleBean> samples = new ArrayList<SampleBean>();

        // i runs from 1 to 10, so the list has ten entries titled "blinds no: #1" through "blinds
        // no: #10".
        for (int i = 1; i < 11; i++) {
            samples.add(new SampleBean("blinds no: #" + i, "Description : #" + i));
        }

        return samples;
    }
}
