/*
 * Serializable pair of a type string and a maximum count.
 */
package com.evnevo.CityLine.Beans;

import java.io.Serializable;

public class TixMaxBean implements Serializable {
    public String strType;
    public int intMax;
}
