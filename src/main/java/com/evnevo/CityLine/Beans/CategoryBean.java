/*
 * Builds a category bean purely from the inherited name-and-description parsing.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class CategoryBean extends _AbstractNameDescBean{
	public CategoryBean(_AbstractSubData sd)
	{
		super(sd);
	}
}
