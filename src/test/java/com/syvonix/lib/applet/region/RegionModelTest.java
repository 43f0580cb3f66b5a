/*
 * Parses region JSON with short keys into a RegionModel array through the shared Gson instance. It
 * checks that fields missing from the JSON keep their defaults, an empty postal code and an empty
 * city list, and that copy gives an equal model.
 */
package com.syvonix.lib.applet.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.syvonix.lib.applet.modules.common.CommonKt;

import org.junit.Test;

public class RegionModelTest {
    @Test
    public void parsesShortKeysKeepsDefaultsAndCopiesDeeply() {
        String json = "[{\"n\":\"Guangdong\",\"pc\":\"510000\",\"ac\":\"020\",\"c\":[{\"n\":\"Shenzhen\",\"a\":[{\"n\":\"Nanshan\",\"ac\":\"0755\"}]}]},{\"n\":\"Macau\"}]";
        RegionModel[] regions = CommonKt.getGSon().fromJson(json, RegionModel[].class);

        assertEquals("Guangdong", regions[0].getName());
        assertEquals("510000", regions[0].getPostalCode());
        RegionModel.City city = regions[0].getCity().get(0);
        assertEquals("Shenzhen", city.getName());
        assertEquals("", city.getPostalCode());
        assertEquals("0755", city.getArea().get(0).getAreaCode());
        assertEquals(0, regions[1].getCity().size());

        RegionModel copy = regions[0].copy();
        assertEquals(regions[0], copy);
        // equals compares contents, while assertNotSame on the first city shows that the copy also
        // made new nested objects.
        assertNotSame(regions[0].getCity().get(0), copy.getCity().get(0));
    }
}
